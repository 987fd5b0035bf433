/*
 * Unity player activity that stores its most recently created instance in a static field, so
 * static methods can answer installer queries without a reference to the activity. launchActivity
 * starts it from another activity. Until some instance's onCreate has run, the static queries
 * return fixed defaults: "empty" for the installer name and true for the Play Store check.
 */
package com.example.forgeofgods_androidutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class UnityUtilActivity extends UnityPlayerActivity
{	
	/**
	 * Overwritten by each onCreate and never cleared.
	 */
	private static UnityUtilActivity _instance;
	private String googlePackageName = "com.android.vending";
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_instance = this;
		Log.i("UnityUtilActivity", "==============ON CREATE CALLED==============");
	}

	public static void launchActivity(Activity activity) {

		Intent intent = new Intent(activity, UnityUtilActivity.class);
		activity.startActivity(intent);
		Log.i("UnityUtilActivity", "==============LAUNCHED ACTIVITY==============");
	}
	
	public String GetInstallerPackageName() {
		return getPackageManager().getInstallerPackageName(getPackageName());
	}
	
	public boolean InstalledFromGooglePlay() {
	
		String installerPkgName = GetInstallerPackageName();
		// A null installer name gives false.
		return googlePackageName.equals(installerPkgName);
	}
	
	public static String GetInstallerPackageName_Static() {

		// Returns "empty" rather than null when there is no instance, which differs from the null
		// the package manager gives for an unknown installer.
		return (_instance == null) ? "empty" : _instance.GetInstallerPackageName();
	}

	// check if app was Installed From Google Play
	public static boolean InstalledFromGooglePlay_Static() {

		// With no instance yet, callers are told the app came from Google Play.
		return (_instance == null) ? true : _instance.InstalledFromGooglePlay();
	}
}
