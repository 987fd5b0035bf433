/*
 * Turns a packed string into timed status-bar notifications. Each start parses the "data" extra
 * into NotificationParams and schedules one task per entry on a single-thread scheduler, delayed
 * by that entry's seconds. Each task posts a notification that opens the Unity native activity
 * when tapped. Destroying the service cancels its shown notifications and stops the scheduler, so
 * pending entries are never posted.
 */
package com.talrolix.notificationservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NotificationService extends Service {

	/**
	 * A single thread runs every post in delay order; once shutdownNow runs in onDestroy, delayed
	 * tasks still waiting are discarded.
	 */
	ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor();
	
	NotificationManager nm;
	/**
	 * Holds only the most recently scheduled task; the earlier ones are dropped through the
	 * scheduler shutdown.
	 */
	ScheduledFuture<?> future;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// nm stays null until a start runs, and future until a notification is scheduled.
		if (nm != null) nm.cancelAll();
		scheduler.shutdownNow();
		if (future != null) future.cancel(true);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onCreate();
		// A sticky restart after the process was killed brings no intent, so nothing to schedule.
		if (intent == null) return;
		final Intent launchIntent = new Intent(this, UnityPlayerNativeActivity.class);
		String data = intent.getStringExtra("data");
		NotificationParams[] nParams = parse(data);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		for (int j = 0; j < nParams.length; j++) {
			final int t = j;
			future = scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					long when = System.currentTimeMillis();
					Notification notification = new Notification(
							R.drawable.ic_launcher, nParams[t].tickerText, when);
					PendingIntent contentIntent = PendingIntent.getActivity(
							NotificationService.this, 0, launchIntent, 0);
					notification.setLatestEventInfo(NotificationService.this,
							nParams[t].contentTitle, nParams[t].contentText,
							contentIntent);
					if (nParams[t].vibration)
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					// The current time in milliseconds, cast to int, is used as the id, so posts
					// made in different milliseconds get different ids and do not replace one
					// another.
					nm.notify((int) System.currentTimeMillis(), notification);
				}
			}, nParams[j].delayInSeconds, TimeUnit.SECONDS);
		}
	}

	/**
	 * The format is a decimal count ended by ';', then five ';'-separated fields per entry: delay,
	 * ticker, title, text, vibrate. For example, "1;5;Hi;Title;Body;true" reads count 1, then one
	 * entry with a 5-second delay, ticker "Hi", title "Title", body "Body" and vibration on.
	 */
	public NotificationParams[] parse(String data) {
		int quantity = Character.getNumericValue(data.charAt(0));
		int j = 1;
		while(data.charAt(j)!=';'){
			// Builds the count one digit at a time, so "12;" gives 1*10+2 = 12.
			quantity = quantity*10 + Character.getNumericValue(data.charAt(j));
			j++;
		}
		j++;
		NotificationParams[] nParam = new NotificationParams[quantity];
		for(int k=0;k<quantity;k++) nParam[k] = new NotificationParams();
		int paramQuantity = 5; 
		int i=0; // notification index
		int p=0; // parameter number
		while(j<data.length()){
			String s="";
			// A field ends at ';' or at the end of the string, so the last field needs no trailing
			// ';' and no field can contain ';'.
			while(j<data.length()&&data.charAt(j)!=';'){
				s+=data.charAt(j);
				j++;
			}
			switch(p){
				case 0: nParam[i].delayInSeconds = Integer.parseInt(s); break;
				case 1: nParam[i].tickerText = s; break;
				case 2: nParam[i].contentTitle = s; break;
				case 3: nParam[i].contentText = s; break;
				// Boolean.valueOf is true only for "true", in any letter case; any other text
				// gives false.
				case 4: nParam[i].vibration = Boolean.valueOf(s); break;
			}
			// After the fifth field, the field number returns to zero and the next entry begins.
			if(p<paramQuantity-1)p++;
			else{
				p=0;
				i++;
			}
			// Steps past the ';' that ended the field, or past the end of the string.
			j++;
		}
		return nParam;
	}
	
}
