// Stand-in for Unity's UnityPlayerActivity: Unity, the host engine, is not served here. A plain
// Activity, so that the plugin activities that extend it run; the game brings the real one.
package com.unity3d.player;

import android.app.Activity;

/**
 * Builds no player view, unlike Unity's.
 */
public class UnityPlayerActivity extends Activity {
}
