/*
 * PushCore calls these under its lock, so a slow implementation delays every other PushCore call.
 */
package com.eltenix.push;

import java.util.HashMap;

/**
 * Receives what the push service delivers
 */
public interface PushListener {

    void onRegisteredForPushNotifications(String regId);

    void onFailedToRegisteredForPushNotifications(String errorMessage);

    void onPushNotificationsReceived(HashMap<String, Object> result);
}
