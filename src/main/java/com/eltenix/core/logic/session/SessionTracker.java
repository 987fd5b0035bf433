/*
 * Tracks game sessions for one user with a nesting count: each startSession adds one, each
 * endSession removes one, and the current session moves to the closed list only when the count
 * returns to zero. A start within the session timeout of the last closed session resumes that
 * session and adds the gap as delay, which getDuration subtracts. All other closed sessions are
 * written as separate metrics storages during startSession, stamped with the user and previous ids
 * that UserManager sets.
 */
package com.eltenix.core.logic.session;

import android.content.Context;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.MetricsWriter;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Session event tracker: handles session start/end and delays.
 */
public class SessionTracker implements Serializable {

    /**
     * Serializable identifier
     */
    private static final long serialVersionUID = 2;
    /**
     * Closed sessions waiting to be written
     */
    private ArrayList<SessionData> sessions = new ArrayList<SessionData>();
    /**
     * Current session data
     */
    private SessionData currentSession;

    /**
     * Counts starts not yet matched by an end.
     */
    private int openCount = 0;
    private String userId;
    private String prevUserId;

    /**
     * Constructor
     */
    public SessionTracker() {
    }

    /**
     * Getter: current session data
     * @return Current session
     */
    public final SessionData getCurrentSession() {
        return currentSession;
    }

    /**
     * Start session event logic.
     * @param level level
     */
    public final void startSession(final int level) {
        if (sessions == null) {
            sessions = new ArrayList<SessionData>();
        }

        CoreLog.d("ElteNix", "Session size: " + sessions.size()
                                            + " Opened: " + openCount);

        // Only the newest closed session can be resumed. With the default timeout of 20, a session
        // that ended at 1000 resumes at 1015 with 15 added to its delay. At 1021 a new session
        // starts instead.
        if (sessions.size() > 0) {
            SessionData lastSession = sessions.get(this.sessions.size() - 1);
            long currentDelay = DeviceUtils.getCurrentUnixTime() - lastSession.getEndTime();

            CoreLog.d("ElteNix", "Last session: " + lastSession.toString());

            NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
            long sessionTimeout = (networkStorage == null) ? 20 : networkStorage.getSessionTimeout();

            if (currentDelay <= sessionTimeout) {
                sessions.remove(sessions.size() - 1);
                currentSession = lastSession;
                currentSession.addDelay(currentDelay);
                CoreLog.d("ElteNix", "Delay after: " + currentSession.getDelay());
            }
        }

        // A non-null session here is either the resumed one or a session still open from an
        // earlier start, and it is kept.
        if (currentSession == null) {
            CoreLog.d("ElteNix", "Start new session on user " + userId);
            currentSession = new SessionData(level);
        } else {
            CoreLog.d("ElteNix", "Resume session on user " + userId);
        }

        Context context = SDKClient.getInstance().getContext();
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        String storageUrl = (networkStorage == null) ? null : networkStorage.getStoragePath();

        // Every remaining closed session is written as its own storage and then removed. Sessions
        // with a duration of 0 or less are dropped without being written. With no network storage
        // they wait in the list for a later start.
        for (Iterator<SessionData> iterator = sessions.iterator(); storageUrl != null && iterator.hasNext(); ) {
            SessionData sessionData = iterator.next();
            if (sessionData.getDuration() > 0) {
                MetricsStorage metricsStorage = new MetricsStorage(sessionData.getEndLevel());
                metricsStorage.setPrevUserId(prevUserId);
                metricsStorage.setUserId(userId);
                metricsStorage.addMetric(sessionData.getEndLevel(), sessionData.toMetric());
                MetricsWriter.write(context, storageUrl, metricsStorage);
            }
            iterator.remove();
        }

        // Counted for both new and resumed sessions, so every start needs a matching endSession.
        openCount++;

    }

    public final void setUserId(final String userId) {
        this.userId = userId;
    }

    /**
     * Ignored when there is no current session. Every call closes the session again, which
     * overwrites its end time and level. After two starts, the first end leaves the count at 1 and
     * the session current; the second end brings it to 0 and queues the session for writing.
     */
    public final void endSession(final int level) {
        CoreLog.d("ElteNix", "Current session: " + currentSession);
        if (currentSession != null) {
            CoreLog.d("ElteNix", "Opened sessions: " + openCount);
            openCount--;

            currentSession.close(level);

            if (openCount == 0) {
                sessions.add(currentSession);
                currentSession = null;
            }

            CoreLog.d("ElteNix", "End session on user " + userId);
        }
    }

    public final void setPrevUserId(final String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public final boolean hasOpenSessions() {
        return openCount > 0;
    }

    public final String getPrevUserId() {
        return prevUserId;
    }

    public final String getUserId() {
        return userId;
    }
}
