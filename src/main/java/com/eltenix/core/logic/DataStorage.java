/*
 * Holds one user's ids, times, level progress and a first-in, first-out queue of MetricsStorage
 * objects waiting to be written. It is Serializable, so every field but the transient firstSession
 * can be kept across restarts. The queue is filled with addMetricsStorage and emptied from its
 * head by pollMetricsStorage or dropOldestMetrics. setLevel and setCurrentLevel differ only in
 * whether the level being left is marked completed.
 */
package com.eltenix.core.logic;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * One user's lasting data
 */
public class DataStorage implements Serializable {

    private static final long serialVersionUID = 1L;
    private String userId;
    private String prevUserId;
    private long creationTime;
    private long lastSyncTime;
    private int level;
    private HashSet<Integer> completedLevels = new HashSet<Integer>();
    /**
     * Metrics storages waiting to be written, oldest first
     */
    private LinkedList<MetricsStorage> queue = new LinkedList<MetricsStorage>();
    /**
     * Transient, so true in a new storage and false in one loaded back: deserialisation runs no
     * field initialiser of a Serializable class.
     */
    private transient boolean firstSession = true;

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(final String userId) {
        this.userId = userId;
    }

    public final String getPrevUserId() {
        return prevUserId;
    }

    public final void setPrevUserId(final String prevUserId) {
        this.prevUserId = prevUserId;
    }

    /**
     * Compares ignoring case, so "Alice" matches "alice"; a null stored id never matches.
     */
    public final boolean hasUserId(final String userId) {
        return this.userId != null && this.userId.equalsIgnoreCase(userId);
    }

    public final long getCreationTime() {
        return creationTime;
    }

    public final void setCreationTime(final long creationTime) {
        this.creationTime = creationTime;
    }

    public final long getLastSyncTime() {
        return lastSyncTime;
    }

    public final void setLastSyncTime(final long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * Level up: the level left behind is completed
     */
    public final void setLevel(final int level) {
        // The old level is recorded before it is replaced. From the initial level 0, setLevel(1)
        // marks 0 completed, and the set ignores a repeated level.
        completedLevels.add(this.level);
        this.level = level;
    }

    /**
     * Unlike setLevel, this marks nothing completed: moving from 3 to 7 leaves 3 uncompleted.
     */
    public final void setCurrentLevel(final int level) {
        this.level = level;
    }

    public final int getLevel() {
        return level;
    }

    public final boolean isLevelCompleted(final int level) {
        return completedLevels.contains(level);
    }

    public final boolean isFirstSession() {
        return firstSession;
    }

    public final void addMetricsStorage(final MetricsStorage metricsStorage) {
        queue.add(metricsStorage);
    }

    /**
     * Removes and returns the oldest storage, or null when the queue is empty.
     */
    public final MetricsStorage pollMetricsStorage() {
        return queue.poll();
    }

    /**
     * Discards the head without returning it, and does nothing on an empty queue.
     */
    public final void dropOldestMetrics() {
        queue.poll();
    }

    public final int getQueueSize() {
        return queue.size();
    }

    @Override
    public String toString() {
        return "userId=" + userId + ", prevUserId=" + prevUserId + ", creationTime=" + creationTime
                + ", lastSyncTime=" + lastSyncTime + ", level=" + level + ", completedLevels=" + completedLevels
                + ", queued=" + queue.size();
    }
}
