/*
 * Stores a session's start and end times, both events and its delay as a gameSession metric. In
 * UserManagerTest the times are Unix seconds, and a session resumed 10 s after ending has delay
 * 10.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.Metric;

/**
 * One closed game session
 */
public final class GameSessionMetric extends Metric {

    private static final long serialVersionUID = 1L;

    public GameSessionMetric(final long startTime, final StartSessionEvent startSessionEvent, final long endTime,
                             final EndSessionEvent endSessionEvent, final long delay) {
        super("gameSession");
        put("startTime", startTime);
        put("startEvent", startSessionEvent);
        put("endTime", endTime);
        put("endEvent", endSessionEvent);
        put("delay", delay);
    }
}
