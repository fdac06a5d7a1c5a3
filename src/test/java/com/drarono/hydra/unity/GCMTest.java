/*
 * Tests the plug-in's push handling by playing the push service. Each test calls init() to run
 * GCM.initNotifications as the game would. Then answer() broadcasts a registration answer or a
 * message to the app's receiver and runs the GCMIntentService that the receiver starts. Results
 * are read from three places: services started by the app (register requests), "Unity"-tagged log
 * lines that the player writes for each delivery to the game, and notification 0. setUp clears the
 * static GCM.gcmInstance, installs the push service's package and starts the activity before each
 * test.
 */
package com.drarono.hydra.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.oblaren.belleswar.paid.R;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the push service's part: its answers and messages are broadcast to the manifest's receiver,
 * and the service that the receiver starts is run.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMTest
{
    private Application app;
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The field is static, so without this reset an instance made by an earlier test would
        // carry over.
        GCM.gcmInstance = null;
        PackageInfo pushService = new PackageInfo();
        pushService.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(pushService);
        // setup() takes the activity through creation, so a UnityPlayer exists and deliveries to
        // the game are logged rather than failing.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @After
    public void tearDown()
    {
        // The check skips the case where a test has already destroyed the activity and cleared the
        // field.
        if(game != null)
            game.destroy();
    }

    private void init()
    {
        // Both null arguments are left to the plug-in's defaults; the first test expects
        // UnityPlayerActivity's class name and the title "Game" to be saved.
        GCM.initNotifications(game.get(), "Receiver", "1234", null, null, "app_icon");
    }

    private void answer(Intent intent)
    {
        // The register request from init() may still be queued, so the queue is cleared first; the
        // next started service is then the one this broadcast caused.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent.addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // This proves that the receiver routed the intent to GCMIntentService before the service
        // is run by hand.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    private Intent registration(String extra, String value)
    {
        return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value);
    }

    private Intent push(String msg)
    {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg);
    }

    private List<String> unityMessages()
    {
        List<String> messages = new ArrayList<>();
        // Only the "Unity" tag is kept, in log order, and each entry reads
        // "object.method(message)".
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    private Notification posted()
    {
        // Robolectric gives null when nothing was posted under id 0, and several tests assert on
        // that.
        return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private void assertRegisterRequest(String sender)
    {
        // Taking the next started service removes it from the queue.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals(sender, request.getStringExtra("sender"));
    }

    @Test
    public void initNotificationsSavesSettingsAndRequestsRegistration()
    {
        init();

        // The plug-in's own settings file is separate from the registrar's preferences, which keep
        // the registration id.
        SharedPreferences prefs = app.getSharedPreferences("GCM_PREFS", 0);
        assertEquals("Receiver", prefs.getString("GAME_OBJECT", null));
        assertEquals(UnityPlayerActivity.class.getName(), prefs.getString("NOTIFICATION_ACTIVITY", null));
        assertEquals("Game", prefs.getString("NOTIFICATION_TITLE", null));
        assertEquals("app_icon", prefs.getString("NOTIFICATION_ICON", null));
        assertRegisterRequest("1234");
    }

    @Test
    public void registrationIdReachesGameAndIsKept()
    {
        init();
        answer(registration("registration_id", "reg-1"));
        assertEquals(List.of("Receiver.OnRegistered(reg-1)"), unityMessages());

        // After an id is kept, a second init() starts no register request and sends the kept id to
        // the game again, so "reg-1" is logged twice.
        shadowOf(app).clearStartedServices();
        init();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of("Receiver.OnRegistered(reg-1)", "Receiver.OnRegistered(reg-1)"), unityMessages());
    }

    @Test
    public void deviceWithoutPushServiceGivesError()
    {
        // Removing the package installed in setUp makes the device check throw. The exception's
        // text reaches the game through OnError, and no request is started.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gsf");
        init();
        assertEquals(List.of("Receiver.OnError(java.lang.UnsupportedOperationException: Device does not have package com.google.android.gsf)"), unityMessages());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registrationErrorReachesGame()
    {
        init();
        answer(registration("error", "INVALID_SENDER"));
        assertEquals(List.of("Receiver.OnError(INVALID_SENDER)"), unityMessages());
        // INVALID_SENDER is not recoverable, so nothing is sent again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recoverableErrorSendsRequestAgain()
    {
        init();
        // answer() cleared init()'s request, so this request is the resend. The sender "1234"
        // comes from what the registrar stored, and the game hears nothing.
        answer(registration("error", "SERVICE_NOT_AVAILABLE"));
        assertRegisterRequest("1234");
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void unregisteredReachesGameAndForgetsId()
    {
        init();
        answer(registration("registration_id", "reg-1"));
        answer(registration("unregistered", "com.oblaren.belleswar.paid"));
        // Index 1 follows OnRegistered. The game gets the id kept from the earlier answer, and
        // then the registrar reads "" because that id was removed.
        assertEquals("Receiver.OnUnregistered(reg-1)", unityMessages().get(1));
        assertEquals("", GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void messageReachesRunningGame()
    {
        init();
        answer(push("{\"header\":\"Hi\"}"));
        // While the game runs, the raw JSON string goes to the game and no notification is posted.
        assertEquals(List.of("Receiver.OnMessage({\"header\":\"Hi\"})"), unityMessages());
        assertNull(posted());
    }

    @Test
    public void messageWithGameStoppedPostsNotification()
    {
        init();
        // Destroying the activity unloads the player, and clearing gcmInstance drops the instance
        // from init(). Only the saved settings are left to route the message, so it ends up in the
        // status bar.
        game.destroy();
        game = null;
        GCM.gcmInstance = null;

        answer(push("{\"header\":\"Hi\"}"));
        Notification notification = posted();
        assertEquals("Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The title comes from the saved settings, and the text comes from the message's "header"
        // field.
        assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved icon name "app_icon" resolves to the app's drawable id.
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());

        // A message with no "msg" extra gives the text "Update".
        answer(push(null));
        assertEquals("Update", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The "Hi" message in between makes sure the next "Update" comes from "not json" and is
        // not left over from the null message.
        answer(push("{\"header\":\"Hi\"}"));
        answer(push("not json"));
        assertEquals("Update", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void deletedMessagesReachNeitherGameNorStatusBar()
    {
        init();
        // A deleted_messages notice with a total of 3 goes to onDeletedMessages, which reaches
        // neither the game nor the status bar.
        answer(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertTrue(unityMessages().isEmpty());
        assertNull(posted());
    }

    @Test
    public void missingSettingsSendNothing()
    {
        // Without init() nothing is saved, so there is no game object or title, and the message is
        // neither delivered nor posted.
        answer(push("{\"header\":\"Hi\"}"));
        assertTrue(unityMessages().isEmpty());
        assertNull(posted());
    }
}
