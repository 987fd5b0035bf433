/*
 * Relays push-notification events from the push core to a Unity scene object through
 * UnitySendMessage, holding each event until a listener name is known. connect optionally swaps in
 * intent extras saved earlier in storage, initializes the push manager and creates the single
 * instance, whose constructor registers the listener with the push core. Each callback stores its
 * value in one field and tries to flush it, and setListenerName flushes all three. Because each
 * kind of event has one slot, a newer unsent value replaces an older one of the same kind.
 */
package com.eltenix.push.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushCore;
import com.eltenix.push.PushListener;
import com.eltenix.push.logic.PushStorage;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class PushProxy {

    /**
     * Name passed as the target object to UnitySendMessage; while it is null every flush does
     * nothing and values stay buffered.
     */
    private String listenerName;
    private PushListener pushListener;

    /**
     * Values waiting for a listener; each one is set back to null as soon as it has been sent.
     */
    private String registrationId;
    private String registrationError;

    private String pendingPushJson;

    public static final String SAVED_EXTRAS = "DTD_SAVED_EXTRAS";

    private static PushProxy instance;

    private PushProxy() {
        // Registering in the constructor means callbacks reach this proxy only after connect has
        // created the instance.
        pushListener = new PushListener() {
            @Override
            public void onFailedToRegisteredForPushNotifications(String errorMessage) {
                registrationError = errorMessage;
                flushRegistrationError();
            }

            @Override
            public void onPushNotificationsReceived(HashMap<String, Object> result) {
                try {
                    // The map becomes a JSON object string; if the conversion throws, the trace is
                    // printed and this notification is not buffered.
                    pendingPushJson = new JSONObject(result).toString();
                    flushPendingNotifications();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRegisteredForPushNotifications(String regId) {
                registrationId = regId;
                flushRegistrationId();
            }
        };
        PushCore.getInstance().setListener(pushListener);
    }

    /**
     * Push initialization runs on every call, but the instance is built only on the first. Any
     * exception thrown while initializing, including one from a null intent, is printed and the
     * instance is still returned.
     */
    public static PushProxy connect(Intent intent) {
        CoreLog.d("ElteNix", "Intent: " + intent);
        try {
            Bundle nullableExtras = intent.getExtras();
            // When the intent has no extras, or none under this key, an ACTION_VIEW intent
            // carrying the stored bundle is used instead, if one was saved.
            if (nullableExtras == null || nullableExtras.get("_k") == null) {
                // loadExtras clears the stored bundle and persists that, so a saved bundle is
                // replayed at most once.
                Bundle savedExtras = loadExtras(SDKClient.getInstance().getContext());
                if (savedExtras != null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtras(savedExtras);
                }
            }
            ElteNixPushManager.init(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (instance == null) {
            instance = new PushProxy();
        }
        return instance;
    }

    /**
     * Delivers anything buffered before the name was set, in the order id, error, notification.
     */
    public void setListenerName(String listenerName) {
        this.listenerName = listenerName;
        flushRegistrationId();
        flushRegistrationError();
        flushPendingNotifications();
    }

    //region flush calls
    private void flushRegistrationId() {
        // An empty id is never sent and stays in the field until a later id replaces it.
        if (registrationId != null && registrationId.length() > 0 && listenerName != null) {
            sendUnityMessage("onRegisteredForPushNotifications", registrationId);
            registrationId = null;
        }
    }

    private void flushRegistrationError() {
        if (registrationError != null && listenerName != null) {
            sendUnityMessage("onFailedToRegisteredForPushNotifications", registrationError);
            registrationError = null;
        }
    }

    private void flushPendingNotifications() {
        if (pendingPushJson != null && listenerName != null) {
            sendUnityMessage("onPushNotificationsReceived", pendingPushJson);
            pendingPushJson = null;
        }
    }
    //endregion

    private void sendUnityMessage(String methodName, String notificationJson) {
        if (listenerName == null) return;
        try {
            // UnityPlayer is reached by reflection so this code compiles without the Unity
            // library; if the lookup or call throws, the trace is printed and the caller still
            // clears its field.
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = cls.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(null, listenerName, methodName, notificationJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True exactly when the UnityPlayer class can be loaded.
     */
    public static boolean isUnity() {
        boolean res;
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            res = true;
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    /**
     * A null context returns null without touching storage; otherwise the bundle is read first,
     * then cleared and written back before it is returned.
     */
    public static Bundle loadExtras(Context context) {
        Bundle result = null;
        if (context != null) {
            PushStorage pStorage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
            result = pStorage.getSavedBundle();
            pStorage.clearSavedBundle();
            IOUtils.saveStorage(context, pStorage, PushStorage.NAME, false);
            CoreLog.d("ElteNix", "Loaded bundle: " + (result == null ? "null" : result.toString()));
        }
        return result;
    }

    public static void saveExtras(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent with no extras leaves the stored bundle as it was; otherwise the new extras
        // replace it.
        if (extras != null) {
            PushStorage pStorage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
            pStorage.setSavedBundle(extras);
            IOUtils.saveStorage(context, pStorage, PushStorage.NAME, false);
            CoreLog.d("ElteNix", "Saved string: " + extras.toString());
        }
    }
}
