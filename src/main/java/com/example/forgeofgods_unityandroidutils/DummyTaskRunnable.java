/*
 * Starts an AsyncTask whose background step does nothing and returns null, so running it only
 * creates and executes that task.
 */
package com.example.forgeofgods_unityandroidutils;

import android.os.AsyncTask;

public class DummyTaskRunnable implements Runnable {

	public void run() {
		// The AsyncTask is created and executed on the thread that runs this, the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
	}

}
