/*
 * Forwards GCM registration, unregistration, message and error callbacks to Unity through the
 * static helpers in GCM, which rebuild their helper instance from saved preferences when the app
 * process was started only for the push. Incoming messages go through UnitySendUserNotification,
 * so they reach Unity when its player is loaded and otherwise become a status bar notification.
 * Deleted-message counts are only logged.
 */
package com.drarono.hydra.unity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService

{
    private static final String TAG = "Hydra GCMIntentService";

    protected String[] mSenderIds = new String[1];

    public GCMIntentService()
    {
        Log.i(TAG, "Constuctor called");
    }

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        GCM.UnitySendMessage("OnRegistered", registrationId, context);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        Log.i(TAG, "Device unregistered");
        GCM.UnitySendMessage("OnUnregistered", registrationId, context);
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        Log.i(TAG, "Received message");
        // Only the "msg" extra is forwarded; if it is missing this is null, which
        // getNotificationText parses as an empty object and shows as "Update".
        String msgString = intent.getStringExtra("msg");
        GCM.UnitySendUserNotification(msgString, context);
    }

    @Override
    protected void onDeletedMessages(Context context, int total)
    {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId)
    {
        Log.i(TAG, "Received error: " + errorId);
        GCM.UnitySendMessage("OnError", errorId, context);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId)
    {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returns the base class decision unchanged.
        return super.onRecoverableError(context, errorId);
    }
}
