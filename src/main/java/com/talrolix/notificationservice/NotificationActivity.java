/*
 * Starts NotificationService with a packed string under the "data" extra, or stops it, through one
 * shared instance.
 */
package com.talrolix.notificationservice;

import android.content.Context;
import android.content.Intent;

public class NotificationActivity {
	
	static NotificationActivity INSTANCE = null;
    Context context;
	static NotificationParams nParam;
		
	/**
	 * Every construction, including a direct new, replaces INSTANCE.
	 */
	public NotificationActivity() { INSTANCE = this; }
	
	public static NotificationActivity instance(){
		if(INSTANCE == null) INSTANCE = new NotificationActivity();
		return INSTANCE;
	}
	
	public void createService(Context c, String s){
		// Keeps whichever context was passed most recently to either method.
		context = c;
		context.startService(new Intent(context, NotificationService.class).putExtra("data", s));
	}
	
	public void destroyService(Context c){
		context = c;
		context.stopService(new Intent(context, NotificationService.class));
	}
	
}
