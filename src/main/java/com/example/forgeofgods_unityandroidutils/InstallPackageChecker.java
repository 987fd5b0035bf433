/*
 * Static helpers that report the installing package and whether it is the Google Play Store
 * package, plus a method that hands a DummyTaskRunnable to the UI thread.
 */
package com.example.forgeofgods_unityandroidutils;

import android.app.Activity;
import android.util.Log;

public class InstallPackageChecker {
	
	private static String googlePackageName = "com.android.vending";
	
	public static String GetInstallerPackageName(Activity activity) {
		
		return activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
	}
	
	// check if app was Installed From Google Play
	public static boolean InstalledFromGooglePlay(Activity activity) {
		String installerPkgName = InstallPackageChecker.GetInstallerPackageName(activity);
		// A null installer name gives false, not an exception.
		return googlePackageName.equals(installerPkgName);
	}
	
	public static void CallDummy(Activity activity) {
		Log.v("RunDummy", "Start RunDummy");
		// runOnUiThread runs the runnable at once when already on the UI thread and otherwise
		// posts it, so the end log line may come first.
		activity.runOnUiThread(new DummyTaskRunnable());
		Log.v("RunDummy", "End RunDummy");
	}

}
