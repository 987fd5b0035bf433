/*
 * A process-wide singleton that initialize fills with the application context, a NetworkStorage
 * and the UserManager loaded from its file. A background thread fetches the advertising id. Every
 * other method reads these fields, so initialize must run first. Before it, userManager is null
 * and sendBufferedEvents, gender and age throw NullPointerException.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The SDK's entry point: starts it and holds what its parts share
 */
public final class SDKClient {

    /**
     * The file, in the app's files, that keeps the UserManager
     */
    private static final String USER_MANAGER_NAME = "eltenix_users";
    private static SDKClient instance;
    private Context context;
    private NetworkStorage networkStorage;
    private UserManager userManager;

    private SDKClient() {
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized SDKClient getInstance() {
        if (instance == null) {
            instance = new SDKClient();
        }
        return instance;
    }

    /**
     * Start the SDK: load the saved users and make the saved active user, else the anonymous "",
     * active again
     * @param userDataUrl the address that the user data (gender, birthday) is read from
     */
    public final void initialize(final Context context, final String appId, final String userDataUrl) {
        // Only the application context is kept, so an Activity passed in is not held after it
        // ends.
        this.context = context.getApplicationContext();
        networkStorage = new NetworkStorage(userDataUrl);
        // With no file or an unreadable one this is a fresh UserManager, so a first start has no
        // saved active user.
        userManager = IOUtils.loadStorage(this.context, UserManager.class, USER_MANAGER_NAME, false);
        userManager.setAppId(appId);
        userManager.setActiveUser(userManager.hasActiveUser() ? userManager.getActiveUserId() : "");
        userManager.markInitialized(true);
        CoreLog.i("ElteNix", "SDK started for app " + appId);

        // The advertising-id lookup blocks and must not run on the main thread. On failure
        // CurrentAdId keeps its old value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceUtils.CurrentAdId = AdvertisingIdClient.getAdvertisingIdInfo(SDKClient.this.context).getId();
                } catch (Exception e) {
                    CoreLog.i("ElteNix", "No advertising id: " + e);
                }
            }
        }).start();
    }

    public final Context getContext() {
        return context;
    }

    public final NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public final UserManager getUserManager() {
        return userManager;
    }

    /**
     * Queue the active user's metrics, write what is queued and save the users
     */
    public final void sendBufferedEvents() {
        // The active user's current storage joins the queue before the queue is written, and the
        // users file is saved after both.
        userManager.queueMetrics(userManager.rotateMetricsStorage());
        userManager.saveMetrics();
        IOUtils.saveStorage(context, userManager, USER_MANAGER_NAME, false);
    }

    public final void gender(final Gender gender) {
        // Stored at the current level with the enum itself as the value; UserManagerTest expects
        // its name, such as Female, in the written JSON.
        userManager.addMetric(new Metric("gender").put("gender", gender), userManager.getLevel());
    }

    public final void age(final int age) {
        userManager.addMetric(new Metric("age").put("age", age), userManager.getLevel());
    }
}
