/*
 * Stand-in for the Unity engine's player view, which this project does not rebuild. It shows as an
 * empty view, and UnitySendMessage only logs what the game would receive.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View
{
    public UnityPlayer(Context context)
    {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
