/*
 * Keeps per-player swing timestamps and turns them into a clicks-per-second reading and a
 * sustained-rate alert. recordSwing appends the current time, getCurrentCps trims the player's
 * queue to the last second and counts what is left, and sampleAndCheck adds a streak counter and a
 * per-player alert timestamp on top of that reading. All three maps are keyed by player UUID and
 * are emptied together by clearPlayer or clearAll.
 */
package com.pelrerel.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CpsTracker {

    /**
     * Oldest swing sits at the head; recordSwing never trims, so old timestamps leave the queue
     * only when getCurrentCps runs.
     */
    private final Map<UUID, Deque<Long>> swings = new HashMap<>();
    private final Map<UUID, Integer> consecutiveHighSeconds = new HashMap<>();
    private final Map<UUID, Long> lastAlertTime = new HashMap<>();

    public void recordSwing(UUID uuid) {
        swings.computeIfAbsent(uuid, k -> new ArrayDeque<>()).addLast(System.currentTimeMillis());
    }

    /**
     * A swing exactly 1000 ms old is still counted, since only strictly older entries are dropped.
     */
    public int getCurrentCps(UUID uuid) {
        long now = System.currentTimeMillis();
        Deque<Long> times = swings.get(uuid);

        if (times == null) {
            return 0;
        }

        // Drop swings older than one second.
        while (!times.isEmpty() && now - times.peekFirst() > 1000L) {
            times.pollFirst();
        }

        return times.size();
    }

    /**
     * Each call with the rate at or above the threshold adds one to the streak. With threshold 20
     * and sustained 3, the third such call in a row returns true and zeroes the streak. While the
     * cooldown holds, the streak keeps growing, so the first qualifying call after the cooldown
     * alerts at once.
     */
    public boolean sampleAndCheck(UUID uuid, int thresholdCps, int sustainedSeconds, long alertCooldownMillis) {
        int cps = getCurrentCps(uuid);
        long now = System.currentTimeMillis();

        if (cps >= thresholdCps) {
            int streak = consecutiveHighSeconds.merge(uuid, 1, Integer::sum);
            if (streak >= sustainedSeconds) {
                Long last = lastAlertTime.get(uuid);
                if (last == null || now - last > alertCooldownMillis) {
                    lastAlertTime.put(uuid, now);
                    consecutiveHighSeconds.put(uuid, 0);
                    return true;
                }
            }
        } else {
            consecutiveHighSeconds.put(uuid, 0);
        }

        return false;
    }

    public void clearPlayer(UUID uuid) {
        swings.remove(uuid);
        consecutiveHighSeconds.remove(uuid);
        lastAlertTime.remove(uuid);
    }

    public void clearAll() {
        swings.clear();
        consecutiveHighSeconds.clear();
        lastAlertTime.clear();
    }
}
