/*
 * Collects one user's metrics and currency figures per level between two writes. A level gets an
 * entry only when something is stored at it. Currency calls always go to the current level. Their
 * amounts are summed per tag, while the balance passed with them overwrites that tag's end-level
 * resource. setLevel moves the current level and can carry balances forward, and size counts what
 * MetricsWriter will write.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * What one user gathered between two writes, by level
 */
public class MetricsStorage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One level's metrics and, per currency tag, its totals and end-level balance
     */
    static final class LevelMetrics implements Serializable {

        private static final long serialVersionUID = 1L;
        final ArrayList<Metric> metrics = new ArrayList<Metric>();
        final HashMap<String, Integer> bought = new HashMap<String, Integer>();
        final HashMap<String, Integer> spent = new HashMap<String, Integer>();
        final HashMap<String, Integer> earned = new HashMap<String, Integer>();
        final HashMap<String, Integer> resources = new HashMap<String, Integer>();
    }

    /**
     * Sorted by level, so levels are written in ascending order; it is package-private so
     * MetricsWriter can read it.
     */
    final TreeMap<Integer, LevelMetrics> levels = new TreeMap<Integer, LevelMetrics>();
    /**
     * Current level for currency calls; 0 unless the constructor or setLevel sets it.
     */
    private int level;
    private String userId;
    private String prevUserId;

    public MetricsStorage() {
    }

    public MetricsStorage(final int level) {
        this.level = level;
    }

    /**
     * Returns the level's entry, creating and storing an empty one on first use.
     */
    private LevelMetrics level(final int level) {
        LevelMetrics levelMetrics = levels.get(level);
        if (levelMetrics == null) {
            levelMetrics = new LevelMetrics();
            levels.put(level, levelMetrics);
        }
        return levelMetrics;
    }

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
     * A null metric is refused with false and creates no level entry.
     */
    public final boolean addMetric(final int level, final Metric metric) {
        if (metric == null) {
            return false;
        }
        return level(level).metrics.add(metric);
    }

    /**
     * @return how many metrics and currency totals would be written
     */
    public final int size() {
        // Counts metrics plus distinct tags in the three totals, but not resources: one metric
        // with gold bought, spent and earned gives 4.
        int size = 0;
        for (LevelMetrics levelMetrics : levels.values()) {
            size += levelMetrics.metrics.size() + levelMetrics.bought.size() + levelMetrics.spent.size()
                    + levelMetrics.earned.size();
        }
        return size;
    }

    /**
     * Adds the amount to the tag's running total, starting from 0. Buying 100 with balance 100,
     * spending 30 with 70 and earning 5 with 75 leaves totals 100, 30 and 5, and resource 75.
     */
    private void up(final HashMap<String, Integer> totals, final int amount, final int balance, final String tag) {
        Integer total = totals.get(tag);
        totals.put(tag, (total == null ? 0 : total) + amount);
        level(level).resources.put(tag, balance);
    }

    public final void upBought(final int bought, final int balance, final String tag) {
        up(level(level).bought, bought, balance, tag);
    }

    public final void upSpend(final int spend, final int balance, final String tag) {
        up(level(level).spent, spend, balance, tag);
    }

    public final void upEarned(final int earned, final int balance, final String tag) {
        up(level(level).earned, earned, balance, tag);
    }

    /**
     * Make the level current
     * @param resources its end-level balances, or null
     * @param shift whether the balances of the level left behind carry over to it first
     */
    public final void setLevel(final int level, final Map<String, Integer> resources, final boolean shift) {
        // The level being left must be read before this.level changes; afterwards it would name
        // the new level.
        LevelMetrics left = levels.get(this.level);
        this.level = level;
        // Carried balances go in first, so given ones win on a shared tag. Leaving level 1 with
        // gold 75 for level 2 with gems 3 gives gold 75 and gems 3.
        if (shift && left != null) {
            level(level).resources.putAll(left.resources);
        }
        // Without shift or resources no entry is made, so such a level is not written at all.
        if (resources != null) {
            level(level).resources.putAll(resources);
        }
    }

    /**
     * Does nothing when from has no entry for that level.
     */
    public final void copyEndLevelResources(final int level, final MetricsStorage from) {
        LevelMetrics source = from.levels.get(level);
        if (source != null) {
            level(level).resources.putAll(source.resources);
        }
    }
}
