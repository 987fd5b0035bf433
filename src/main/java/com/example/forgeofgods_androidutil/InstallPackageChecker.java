/*
 * Static helpers that report which package installed the running app and whether that is the
 * Google Play Store package, plus a method that runs an empty AsyncTask started from the UI
 * thread.
 */
package com.example.forgeofgods_androidutil;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

public class InstallPackageChecker {
	
	private static String googlePackageName = "com.android.vending";
	
	public static String GetInstallerPackageName(Activity activity) {
		
		// The package manager returns null when no installer is recorded for the app.
		return activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
	}
	
	// check if app was Installed From Google Play
	public static boolean InstalledFromGooglePlay(Activity activity) {
	
		String installerPkgName = InstallPackageChecker.GetInstallerPackageName(activity);
		// Calling equals on the constant means a null installer name gives false instead of
		// throwing.
		return googlePackageName.equals(installerPkgName);
	}
	
	public static void CallDummy(Activity activity) {
		Log.v("RunDummy", "Start RunDummy");
		// runOnUiThread posts the runnable when called from another thread, so the end log line
		// can print before the task is started.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}
				}.execute();
			}
		});
		Log.v("RunDummy", "End RunDummy");
	}

}
