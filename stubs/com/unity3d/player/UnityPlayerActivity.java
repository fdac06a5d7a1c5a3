/*
 * Plain stand-in for the Unity engine's launcher activity (com.unity3d.player), which is not rebuilt.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
    }

    @Override
    protected void onDestroy()
    {
        mUnityPlayer.quit();
        super.onDestroy();
    }
}
