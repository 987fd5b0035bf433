// Stand-in for Unity's UnityPlayerNativeActivity, the game's screen that a notification opens:
// Unity, the host engine, is not served here. A plain Activity; the game brings the real one.
package com.unity3d.player;

import android.app.Activity;

/**
 * Starts no player, unlike Unity's.
 */
public class UnityPlayerNativeActivity extends Activity {
}
