/*
 * Serializable holder for one notification's delay in seconds, ticker text, title, body text and
 * vibrate flag, filled field by field by NotificationService.parse.
 */
package com.talrolix.notificationservice;

import java.io.Serializable;

public class NotificationParams implements Serializable{

	public boolean vibration;
	public String tickerText;
	public String contentTitle;
	public String contentText;
	public int delayInSeconds;
	
	void NotificationParams(boolean vibration, String tickerText, String contentTitle, String contentText, int delayInSeconds){
		this.vibration = vibration;
		this.tickerText = tickerText;
		this.contentText = contentText;
		this.contentTitle = contentTitle;
		this.delayInSeconds = delayInSeconds;
	}
	
}
