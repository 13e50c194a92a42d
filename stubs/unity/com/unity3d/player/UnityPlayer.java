// Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine is not served and not rebuilt):
// only the two members that the plug-ins use. It compiles with the main code and stays out of the jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    /** Unity would call methodName on gameObject with message; here it is only logged. */
    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", "UnitySendMessage gameObject=" + gameObject + " methodName=" + methodName + " message=" + message);
    }
}
