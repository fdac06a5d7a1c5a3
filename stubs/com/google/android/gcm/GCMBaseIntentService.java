/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves:
 * only the members this project calls, written from its callers.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/** Turns the push service's broadcasts into calls of the methods below. */
public abstract class GCMBaseIntentService extends IntentService
{
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    protected GCMBaseIntentService()
    {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    /** Answers whether a failed registration is sent again. */
    protected boolean onRecoverableError(Context context, String errorId)
    {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();
        if(INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(intent.getAction()))
        {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if(registrationId != null)
            {
                GCMRegistrar.getPreferences(context).edit().putString(GCMRegistrar.PROPERTY_REG_ID, registrationId).commit();
                onRegistered(context, registrationId);
            }
            else if(intent.getStringExtra("unregistered") != null)
            {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.getPreferences(context).edit().remove(GCMRegistrar.PROPERTY_REG_ID).commit();
                onUnregistered(context, oldId);
            }
            else if(ERROR_SERVICE_NOT_AVAILABLE.equals(error) && onRecoverableError(context, error))
            {
                // Here the register request is sent again at once. Google's library instead
                // schedules the retry through AlarmManager with an exponential backoff.
                GCMRegistrar.register(context, GCMRegistrar.getPreferences(context).getString(GCMRegistrar.PROPERTY_SENDER_IDS, ""));
            }
            else
            {
                onError(context, error);
            }
        }
        else if(INTENT_FROM_GCM_MESSAGE.equals(intent.getAction()))
        {
            if("deleted_messages".equals(intent.getStringExtra("message_type")))
            {
                onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
            }
            else
            {
                onMessage(context, intent);
            }
        }
    }
}
