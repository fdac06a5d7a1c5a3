/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves:
 * only the members this project calls, written from its callers.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each broadcast from the push service on to the app's intent service. */
public abstract class GCMBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Unlike the library's receiver, this one starts the service without holding a wake lock.
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    protected abstract String getGCMIntentServiceClassName(Context context);
}
