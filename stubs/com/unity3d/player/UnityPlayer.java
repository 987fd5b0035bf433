// Stand-in for Unity's UnityPlayer: Unity, the host engine, is not served here. UnitySendMessage
// logs, under the tag "Unity", what the game object would receive; the game brings the real one.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    /**
     * Unlike Unity's native call, this needs no engine loaded.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
