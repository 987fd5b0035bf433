/*
 * Keeps the user-data address passed at start and hands out two fixed settings shared by every
 * instance: the metrics folder and the session timeout.
 */
package com.eltenix.core.logic;

/**
 * The network settings that the SDK starts with
 */
public final class NetworkStorage {

    /**
     * The folder, in the app's files, where written metrics wait to be sent
     */
    private static final String STORAGE_PATH = "eltenix_metrics";
    /**
     * A session restarted within this many seconds of its end resumes it
     */
    private static final long SESSION_TIMEOUT = 20;
    /**
     * Read by CallbackExecutor on each execute; stored as given, even null.
     */
    private final String userDataUrl;

    public NetworkStorage(final String userDataUrl) {
        this.userDataUrl = userDataUrl;
    }

    public final String getStoragePath() {
        return STORAGE_PATH;
    }

    public final long getSessionTimeout() {
        return SESSION_TIMEOUT;
    }

    public final String getUserDataUrl() {
        return userDataUrl;
    }
}
