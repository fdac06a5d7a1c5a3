/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves:
 * only the members this project calls, written from its callers.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar
{
    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String PROPERTY_SENDER_IDS = "senderIds";

    /** Throws UnsupportedOperationException when the device lacks the push service. */
    public static void checkDevice(Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Throws IllegalStateException when no receiver takes the push intents in the app's category. */
    public static void checkManifest(Context context)
    {
        String packageName = context.getPackageName();
        Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE).addCategory(packageName).setPackage(packageName);
        if(context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
        {
            throw new IllegalStateException("No receiver for action " + intent.getAction() + " and category " + packageName);
        }
    }

    /** The id kept from the last registration answer, "" when there is none. */
    public static String getRegistrationId(Context context)
    {
        // The library also gives "" once the app's version changes; this stub ignores the version.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Asks the push service for a registration id; the answer comes back as a broadcast. */
    public static void register(Context context, String... senderIds)
    {
        String senders = String.join(",", senderIds);
        getPreferences(context).edit().putString(PROPERTY_SENDER_IDS, senders).commit();
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(GSF_PACKAGE);
        intent.putExtra("sender", senders);
        context.startService(intent);
    }

    static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
