/*
 * Counts attempts per attacker-victim pair within a sliding time window and reports when the count
 * reaches the threshold.
 */
package com.pelrerel.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * In-session counter for PvP attempts per attacker and victim pair.
 */
public final class StaffAlertTracker {

    private final Map<String, Deque<Long>> attempts = new HashMap<>();

    public boolean recordAndCheckThreshold(UUID attacker, UUID victim, int threshold, long windowMillis) {
        String key = attacker + ":" + victim;
        Deque<Long> times = attempts.computeIfAbsent(key, k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        times.addLast(now);

        // Drops timestamps older than the window, e.g. window 10000, attempts at 0, 4000 and 12000
        // leave two.
        while (!times.isEmpty() && now - times.peekFirst() > windowMillis) {
            times.pollFirst();
        }

        if (times.size() >= threshold) {
            // Resetting the pair means the next alert needs a fresh threshold of attempts.
            attempts.remove(key);
            return true;
        }
        return false;
    }

    public void clearAll() {
        attempts.clear();
    }
}
