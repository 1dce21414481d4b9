/*
 * Holds combat-tag expiry times per player in memory only, so tags do not survive a restart. A tag
 * stores its absolute end time. isTagged drops an entry once it has passed, while remainingSeconds
 * reports what is left without removing anything.
 */
package com.pelrerel.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CombatTagManager {

    // player UUID -> expiry timestamp (ms)
    private final Map<UUID, Long> tagged = new HashMap<>();

    public void tag(UUID uuid, long durationMillis) {
        // Retagging replaces the old expiry, so a shorter new duration can end the tag sooner.
        tagged.put(uuid, System.currentTimeMillis() + durationMillis);
    }

    public boolean isTagged(UUID uuid) {
        Long expiry = tagged.get(uuid);
        if (expiry == null) return false;
        // An expired entry is removed only when checked here.
        if (System.currentTimeMillis() > expiry) {
            tagged.remove(uuid);
            return false;
        }
        return true;
    }

    /** Returns remaining seconds, or 0 if not tagged. */
    public long remainingSeconds(UUID uuid) {
        Long expiry = tagged.get(uuid);
        if (expiry == null) return 0;
        // Integer division rounds down, so 2500 ms left reports 2, and a past expiry becomes 0
        // after the max.
        long remaining = (expiry - System.currentTimeMillis()) / 1000L;
        return Math.max(0, remaining);
    }

    public void clear(UUID uuid) {
        tagged.remove(uuid);
    }

    public void clearAll() {
        tagged.clear();
    }
}
