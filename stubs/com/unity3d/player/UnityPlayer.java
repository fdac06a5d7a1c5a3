/*
 * Plain stand-in for the Unity engine's player (com.unity3d.player), which is not rebuilt: creating
 * one stands for loading the engine, quit() for unloading it.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;

public class UnityPlayer
{
    private static boolean loaded = false;

    public UnityPlayer(Context context)
    {
        loaded = true;
    }

    public void quit()
    {
        loaded = false;
    }

    /** Logs the delivery to the game object; with no engine loaded the native method is unbound. */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        if(!loaded)
            throw new UnsatisfiedLinkError("UnitySendMessage: the Unity engine is not loaded");
        // Only this stub logs the delivery; the real player hands it to the engine.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
