// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (the engine is not served and not
// rebuilt): an Activity that makes itself UnityPlayer.currentActivity. It stays out of the jar.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Unlike Unity's activity, no player view is created and no engine started; only
        // currentActivity is set.
        UnityPlayer.currentActivity = this;
    }
}
