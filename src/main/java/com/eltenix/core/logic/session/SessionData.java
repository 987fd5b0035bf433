package com.eltenix.core.logic.session;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.simple.GameSessionMetric;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

/**
 * Session parameters
 */
public final class SessionData implements Serializable {

    /**
     * Serializable identifier
     */
    private static final long serialVersionUID = 1;
    /**
     * Time of session start
     */
    private long startTime;
    /**
     * Time of session end
     */
    private long endTime;
    /**
     * Level of start of game
     */
    private int startLevel;
    /**
     * Level of end of game
     */
    private int endLevel;
    /**
     * Accumulated delay between resumed sessions
     */
    private long delay;
    /**
     * Defines start type of session
     */
    private StartSessionEvent startSessionEvent;
    /**
     * Defines end session type, null while the session is not closed
     */
    private EndSessionEvent endSessionEvent;

    /**
     * A new session starts as New with zero delay. Its end event stays null until close, which
     * marks it unfinished.
     */
    public SessionData(final int startLevel) {
        this.startTime = DeviceUtils.getCurrentUnixTime();
        this.startLevel = startLevel;
        this.startSessionEvent = StartSessionEvent.New;
        this.delay = 0;
    }

    /**
     * Get time of session start
     * @return time of session start
     */
    public final long getStartTime() {
        return startTime;
    }

    /**
     * Close current session and set current time as end time
     * @param endLevel level
     */
    public final void close(final int endLevel) {
        // A resumed or nested session may be closed more than once; each call overwrites the end
        // time and end level.
        endTime = DeviceUtils.getCurrentUnixTime();
        this.endLevel = endLevel;
        endSessionEvent = EndSessionEvent.Closed;
    }

    /**
     * Add delay
     * @param delay given delay
     */
    public final void addDelay(final long delay) {
        // Gaps add up across resumes, e.g. pauses of 5 and 12 seconds give a delay of 17.
        this.delay += delay;
    }

    /**
     * Get time of session end
     * @return time of session end
     */
    public final long getEndTime() {
        return endTime;
    }

    /**
     * Get end level
     * @return end level
     */
    public final int getEndLevel() {
        return endLevel;
    }

    /**
     * transform session data to game session metrics
     * @return GameSessionMetric from session data
     */
    public final GameSessionMetric toMetric() {
        // An unclosed session yields null, so callers must check before adding the metric.
        if (endSessionEvent == null) {
            return null;
        }
        return new GameSessionMetric(startTime, startSessionEvent, endTime, endSessionEvent, delay);
    }

    /**
     * Getter: delay
     * @return delay
     */
    public final long getDelay() {
        return this.delay;
    }

    /**
     * Get session duration
     * @return duration in seconds
     */
    public final long getDuration() {
        // Active time only, e.g. start 1000, end 1600, delay 100 gives 500. It is meaningful only
        // after close, since endTime is 0 before.
        return endTime - startTime - delay;
    }

    @Override
    public final String toString() {
        return "SessionData{"
                + "startTime=" + startTime
                + ", endTime=" + endTime
                + ", startLevel=" + startLevel
                + ", endLevel=" + endLevel
                + ", delay=" + delay
                + ", startSessionEvent=" + startSessionEvent
                + ", endSessionEvent=" + endSessionEvent
                + '}';
    }

}
