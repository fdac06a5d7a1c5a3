/*
 * Drives the plug-in end to end under Robolectric, with this class answering for the device and
 * the push service. It installs the push service's package and starts the game activity, then
 * calls GCM.initNotifications as the game's script would. Through broadcast() it feeds in a
 * registration answer and then the same message twice: first while the activity runs, then after
 * it is destroyed. The system properties sender, registration and message replace the defaults,
 * and the result is printed, ending with notification 0's title and text.
 */
package com.drarono.hydra.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the plug-in in the game app under Robolectric, with this class playing the device's and the
 * push service's part: mvn test -Dtest=Example -Dsender=... -Dregistration=... -Dmessage=...
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run()
    {
        // Robolectric's log goes to standard output, so the "Unity" lines that the player writes
        // for each delivery to the game show up in the run.
        ShadowLog.stream = System.out;
        // Without this package installed, initNotifications reports an error to the game instead
        // of asking for registration.
        PackageInfo pushService = new PackageInfo();
        pushService.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(pushService);

        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The game's script.
        GCM.initNotifications(game.get(), "GameObject", System.getProperty("sender", "1234"), null, null, "app_icon");
        // The register request that initNotifications starts is the next started service, and its
        // "sender" extra carries the sender id.
        System.out.println("Push service asked to register sender " + shadowOf(app).getNextStartedService().getStringExtra("sender"));

        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", System.getProperty("registration", "reg-id")));
        String message = System.getProperty("message", "{\"header\":\"Hello\"}");
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", message));

        game.destroy();
        // This second delivery of the message comes after the activity is destroyed, and the
        // status bar's notification 0 is read back.
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", message));
        Notification notification = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        System.out.println("Status bar: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Sends the push service's broadcast and runs the service that the app's receiver starts. */
    private void broadcast(Intent intent)
    {
        // The category and package are both the app's package name, which is how the app's
        // receiver is matched.
        app.sendBroadcast(intent.addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        // Idling the main looper delivers the broadcast, and the receiver then starts the intent
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not run started services itself, so the service is built from the
        // started intent and handleIntent runs its work on this thread.
        Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }
}
