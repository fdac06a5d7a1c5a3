package com.drarono.hydra.unity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM (Google Cloud Messaging) helper class.
 * Handles registration with the GCM server and delivers push messages to the Unity app.
 */
public class GCM
{
    /**
     * Prefix for every log line this helper writes, so its output can be filtered as a group.
     */
    protected static final String TAG = "Hydra GCM Helper";

    /**
     * Keys for the preferences file that keeps the settings from initNotifications, so a later
     * process can rebuild the helper.
     */
    protected static final String PREFERENCES_FILE = "GCM_PREFS";
    protected static final String PREFERENCES_GAME_OBJECT = "GAME_OBJECT";
    protected static final String PREFERENCES_NOTIFICATION_ACITIVITY = "NOTIFICATION_ACTIVITY";
    protected static final String PREFERENCES_NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    protected static final String PREFERENCES_NOTIFICATION_ICON = "NOTIFICATION_ICON";

    /**
     * Name of the Unity game object that receives every message this helper sends.
     */
    protected String gameObjectName;
    protected String notificationTitle;
    protected String notificationIconName;
    /**
     * Stays null when the class name cannot be loaded; the notification is then shown without a
     * tap action.
     */
    protected Class<?> notificationActivityClass;

    /**
     * Set by initNotifications, or rebuilt lazily by getGcmInstance from saved preferences after
     * the process restarts.
     */
    protected static GCM gcmInstance = null;

    /**
     * Throws nothing on an unknown activity class name; it only logs a warning and leaves the
     * class null.
     */
    public GCM(String gameObjectName, String notificationActivityClassName, String notificationTitle, String notificationIconName)
    {
        this.gameObjectName = gameObjectName;
        this.notificationTitle = notificationTitle;
        this.notificationIconName = notificationIconName;
        try
        {
            this.notificationActivityClass = Class.forName(notificationActivityClassName);
        }
        catch(ClassNotFoundException e)
        {
            Log.w(TAG, "Could not find class " + notificationActivityClassName, e);
        }
    }

    /**
     * Sends to the game object this instance was built with; the message is dropped when Unity is
     * not loaded.
     */
    public void sendUnityMessage(String method, String params)
    {
        UnitySendMessage(this.gameObjectName, method, params);
    }

    /**
     * Called when a push notification is received while the unity app is running. OnMessage is called
     * on the game object given at registration.
     *
     * If the unity app is not running a notification is sent to the status bar.
     */
    public void sendUserNotification(String notificationMsg, Context context)
    {
        Log.d(TAG, "sendUserNotification: " + notificationMsg);
        // An UnsatisfiedLinkError from the native Unity call is the only sign that the player is
        // not loaded; that is the case handled below.
        try
        {
            // Unity app running. Fire and forget.
            UnityPlayer.UnitySendMessage(this.gameObjectName, "OnMessage", notificationMsg);
            Log.d(TAG, "Notification sent to " + this.gameObjectName);
        }
        catch(UnsatisfiedLinkError e)
        {
            Log.d(TAG, "Unity app is not running, we will handle OnMessage ourselves.");

            String notificationText = this.getNotificationText(notificationMsg);

            Context appContext = context.getApplicationContext();
            Resources res = appContext.getResources();

            // Returns 0 when no drawable has this name, and then the notification is built without
            // a valid icon.
            int notificationIcon = res.getIdentifier(notificationIconName, "drawable", appContext.getPackageName());

            Notification.Builder notificationBuilder = new Notification.Builder(context)
                    .setContentTitle(this.notificationTitle)
                    .setContentText(notificationText)
                    .setAutoCancel(true)
                    .setSmallIcon(notificationIcon);

            // If the user has specified an activity we will wire that up to the notification.
            if(notificationActivityClass != null)
            {
                Intent notificationIntent = new Intent(context, notificationActivityClass);
                // CLEAR_TOP with SINGLE_TOP reuses an existing activity instance instead of
                // stacking a new copy on top of the task.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                notificationBuilder.setContentIntent(pendingIntent);
            }

            Notification notification = notificationBuilder.build();

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id of 0 means each new message replaces the previous status bar notification
            // instead of adding another.
            notificationManager.notify(0, notification);
        }
    }

    /**
     * Override this method to parse the incoming push notification and determine how it should
     * be displayed in the status bar. By default the "header" field of the JSON message is used,
     * falling back to "Update".
     *
     * @param jsonMsg The raw push notification as it was sent by the server.
     * @return The text for display.
     */
    protected String getNotificationText(String jsonMsg)
    {
        // Falls back to "Update" when the message is not valid JSON, has no "header" field, or is
        // null.
        String header = null;
        try
        {
            JSONObject jsonObject = new JSONObject(jsonMsg != null ? jsonMsg : "{}");

            if(jsonObject.has("header"))
            {
                header = jsonObject.getString("header");
            }
        }
        catch(JSONException e)
        {
            Log.w(TAG, "Invalid JSON notification: " + jsonMsg, e);
        }

        if(header == null)
            header = "Update";

        return header;
    }

    /**
     * Initializes GCM Helper, permitting notifications be sent to the application.
     * @param activity main activity calling initNotifications
     * @param gameObjectName name of the game object that will be receiving notifications
     * @param id The sender ID (or project ID) assigned to your project in the Google API Console.
     *                 The server needs it to send push messages to your app.
     * @param notificationActivityClassName activity opened from the status bar notification; defaults to the calling activity
     */
    public static void initNotifications(Activity activity,
                                         String gameObjectName,
                                         String id,
                                         String notificationActivityClassName,
                                         String notificationTitle,
                                         String notificationIconName)
    {
        Log.d(TAG, "initNotifications");

        // A null title falls back to the application label, and a null activity falls back to the
        // calling activity's class.
        if(notificationTitle == null)
            notificationTitle = activity.getApplication().getApplicationInfo().loadLabel(activity.getPackageManager()).toString();

        if(notificationActivityClassName == null)
            notificationActivityClassName = activity.getClass().getName();

        // Create an instance and save it to preferences.
        gcmInstance = new GCM(gameObjectName, notificationActivityClassName, notificationTitle, notificationIconName);
        SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFERENCES_GAME_OBJECT, gameObjectName);
        editor.putString(PREFERENCES_NOTIFICATION_ACITIVITY, notificationActivityClassName);
        editor.putString(PREFERENCES_NOTIFICATION_TITLE, notificationTitle);
        editor.putString(PREFERENCES_NOTIFICATION_ICON, notificationIconName);
        // Uses commit so the values are written before registration starts and can trigger
        // callbacks that read them.
        editor.commit();

        try
        {
            GCMRegistrar.checkDevice(activity);
            GCMRegistrar.checkManifest(activity);
            final String regId = GCMRegistrar.getRegistrationId(activity);
            // An empty id means no registration is stored yet; the result then arrives later
            // through GCMIntentService.onRegistered.
            if (regId.equals(""))
            {
                GCMRegistrar.register(activity, id);
            }
            // Already registered: report the stored registration id.
            else
            {
                UnitySendMessage(gameObjectName, "OnRegistered", regId);
            }
        }
        catch(Exception e)
        {
            UnitySendMessage(gameObjectName, "OnError", e.toString());
        }

    }

    public static GCM getGcmInstance(Context context)
    {
        if(gcmInstance == null)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            String gameObject = prefs.getString(PREFERENCES_GAME_OBJECT, null);
            String notificationActivity = prefs.getString(PREFERENCES_NOTIFICATION_ACITIVITY, null);
            String notificationTitle = prefs.getString(PREFERENCES_NOTIFICATION_TITLE, null);
            String notificationIconName = prefs.getString(PREFERENCES_NOTIFICATION_ICON, null);

            // Rebuilt only when all four values were saved; otherwise this returns null and
            // callers just log an error.
            if(gameObject != null &&
                    notificationActivity != null &&
                    notificationTitle != null &&
                    notificationIconName != null)
            {
                gcmInstance = new GCM(gameObject, notificationActivity, notificationTitle, notificationIconName);
            }
        }

        return gcmInstance;
    }

    /**
     * Sends a message to the unity app via UnitySendMessage.
     **/
    public static void UnitySendMessage(String object, String method, String params)
    {
        try
        {
            UnityPlayer.UnitySendMessage(object, method, params);
        }
        catch(UnsatisfiedLinkError e)
        {
            // The native Unity player is not loaded, so the message is dropped.
            Log.w(TAG, "Unity app is not running, " + method + " cannot be reached.");
        }
    }

    /**
     * Looks up the target game object through the helper, so it works from services with only a
     * Context.
     */
    public static void UnitySendMessage(String method, String params, Context context)
    {
        GCM gcmInstance = getGcmInstance(context);
        if(gcmInstance != null)
        {
            gcmInstance.sendUnityMessage(method, params);
        }
        else
        {
            Log.e(TAG, "UnitySendMessage - GCM helper instance is null!");
        }
    }

    public static void UnitySendUserNotification(String notificationMsg, Context context)
    {
        GCM gcmInstance = getGcmInstance(context);
        if(gcmInstance != null)
        {
            gcmInstance.sendUserNotification(notificationMsg, context);
        }
        else
        {
            Log.e(TAG, "UnitySendUserNotification - GCM helper instance is null!");
        }
    }
}
