/*
 * A singleton with no state. Each execute starts its own thread, so calls run independently and
 * their callbacks may arrive in any order.
 */
package com.eltenix.core.utils.extensions;

import android.os.Handler;
import android.os.Looper;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the user-data JSON from NetworkStorage's address off the main thread and hands it to a
 * callback on the main thread. A failure is logged and the callback is not called.
 */
public final class CallbackExecutor {

    private static final CallbackExecutor INSTANCE = new CallbackExecutor();

    private CallbackExecutor() {
    }

    public static CallbackExecutor getInstance() {
        return INSTANCE;
    }

    public final void execute(final JsonCallback callback) {
        // Read on the calling thread, so SDKClient must be initialised; otherwise
        // getNetworkStorage() is null and execute throws before any thread starts.
        final String url = SDKClient.getInstance().getNetworkStorage().getUserDataUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Reads until the stream reports its end with -1, appending each chunk.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    // The body must be a JSON object; a JSONException here is logged like a
                    // network error.
                    final JSONObject response = new JSONObject(body.toString("UTF-8"));
                    // The callback runs only once the main looper processes its queue;
                    // UserManagerTest idles that looper by hand.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (Exception e) {
                    CoreLog.i("ElteNix", "Can't load user data from " + url + ": " + e);
                }
            }
        }).start();
    }
}
