/*
 * Takes a launch intent and first forwards any push carried in its extras to PushCore. It then
 * fetches the push token, stores it on the UserManager and reports it. Every registration error,
 * including an SDK that was not started, reaches PushCore as a registration failure rather than an
 * exception.
 */
package com.eltenix.push;

import android.content.Intent;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UserManager;
import com.eltenix.core.utils.log.CoreLog;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

/**
 * Hands a push that opened the app to the push core, and registers with the push service
 */
public final class ElteNixPushManager {

    private ElteNixPushManager() {
    }

    /**
     * @param intent the launch intent; its extras carry a push when they hold "_k"
     */
    public static void init(final Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.get("_k") != null) {
            // Every extra is copied, not only _k, so the listener sees the whole payload.
            HashMap<String, Object> push = new HashMap<String, Object>();
            for (String key : extras.keySet()) {
                push.put(key, extras.get(key));
            }
            PushCore.getInstance().onPushReceived(push);
        }

        try {
            UserManager userManager = SDKClient.getInstance().getUserManager();
            if (userManager == null) {
                throw new IllegalStateException("The ElteNix SDK is not started");
            }
            String regId = FirebaseInstanceId.getInstance().getToken();
            userManager.setDeviceToken(regId);
            CoreLog.i("ElteNix", "Registered for push notifications: " + regId);
            PushCore.getInstance().onRegistered(regId);
        } catch (Exception e) {
            // A null message reaches PushCore as null, which is not kept for a listener set later.
            PushCore.getInstance().onRegistrationFailed(e.getMessage());
        }
    }
}
