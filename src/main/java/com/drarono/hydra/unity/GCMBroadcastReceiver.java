/*
 * Points the GCM library's broadcast receiver at this package's GCMIntentService instead of its
 * default service class.
 */
package com.drarono.hydra.unity;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver
{
    @Override
    protected String getGCMIntentServiceClassName(Context context)
    {
        return "com.drarono.hydra.unity.GCMIntentService";
    }
}
