/*
 * All state changes and listener calls happen under the instance lock. A listener set from one
 * thread and an event arriving on another therefore cannot lose a value.
 */
package com.eltenix.push;

import java.util.HashMap;

/**
 * The push core: hands the listener the registration id, a registration error or a received push.
 * The latest of each that arrives before a listener is set is kept and handed over when one is.
 */
public final class PushCore {

    private static final PushCore INSTANCE = new PushCore();
    private PushListener listener;
    private String registrationId;
    private String registrationError;
    private HashMap<String, Object> push;

    private PushCore() {
    }

    public static PushCore getInstance() {
        return INSTANCE;
    }

    /**
     * Each replay below clears its pending value, because listener is now set; setting null
     * instead keeps them pending.
     */
    public final synchronized void setListener(final PushListener listener) {
        this.listener = listener;
        if (registrationId != null) {
            onRegistered(registrationId);
        }
        if (registrationError != null) {
            onRegistrationFailed(registrationError);
        }
        if (push != null) {
            onPushReceived(push);
        }
    }

    final synchronized void onRegistered(final String regId) {
        // Keeps the id only while there is no listener, replacing any earlier one; with a listener
        // the slot is cleared. So onRegistered("x") followed by setListener(L) hands "x" to L
        // once.
        registrationId = listener == null ? regId : null;
        if (listener != null) {
            listener.onRegisteredForPushNotifications(regId);
        }
    }

    final synchronized void onRegistrationFailed(final String errorMessage) {
        registrationError = listener == null ? errorMessage : null;
        if (listener != null) {
            listener.onFailedToRegisteredForPushNotifications(errorMessage);
        }
    }

    final synchronized void onPushReceived(final HashMap<String, Object> result) {
        push = listener == null ? result : null;
        if (listener != null) {
            listener.onPushNotificationsReceived(result);
        }
    }
}
