/*
 * Unity player activity that keeps its most recently created instance in a static field so static
 * methods can answer installer queries through it. launchActivity starts it from another activity.
 * Before any instance has run onCreate, the static methods return fixed defaults: "empty" for the
 * installer name and true for the Play Store check.
 */
package com.example.forgeofgods_unityandroidutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class UnityAndroidUtilActivity extends UnityPlayerActivity
{	
	/**
	 * Replaced by each onCreate and never reset to null.
	 */
	private static UnityAndroidUtilActivity _instance;
	private String googlePackageName = "com.android.vending";
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_instance = this;
		Log.i("UnityAndroidUtilActivity", "==============ON CREATE CALLED==============");
	}

	public static void launchActivity(Activity activity) {

		Intent intent = new Intent(activity, UnityAndroidUtilActivity.class);
		activity.startActivity(intent);
		Log.i("UnityAndroidUtilActivity", "==============LAUNCHED ACTIVITY==============");
	}
	
	public String GetInstallerPackageName() {
		
		return getPackageManager().getInstallerPackageName(getPackageName());
	}
	
	public boolean InstalledFromGooglePlay() {
		
		// equals on the constant turns a null installer name into false.
		return googlePackageName.equals(GetInstallerPackageName());
	}
	
	public static String GetInstallerPackageName_Static() {

		// "empty" means no instance exists; the package manager itself gives null for an unknown
		// installer.
		return (_instance == null) ? "empty" : _instance.GetInstallerPackageName();
	}

	// check if app was Installed From Google Play
	public static boolean InstalledFromGooglePlay_Static() {

		// Without an instance, Google Play is reported as the installer.
		return (_instance == null) ? true : _instance.InstalledFromGooglePlay();
	}
}
