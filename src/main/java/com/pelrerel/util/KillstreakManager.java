/*
 * Holds a kill count per player in memory. incrementStreak returns the new total, and resetStreak
 * removes the entry so getStreak reads 0 again.
 */
package com.pelrerel.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class KillstreakManager {

    private final Map<UUID, Integer> streaks = new HashMap<>();

    public int incrementStreak(UUID killer) {
        return streaks.merge(killer, 1, Integer::sum);
    }

    public int getStreak(UUID uuid) {
        return streaks.getOrDefault(uuid, 0);
    }

    public void resetStreak(UUID uuid) {
        streaks.remove(uuid);
    }

    public void clearAll() {
        streaks.clear();
    }
}
