/*
 * Remembers when each player last used each material and reports how many whole seconds of a
 * cooldown remain. recordUse stamps the time, and getRemainingSeconds compares that stamp with a
 * length the caller passes in.
 */
package com.pelrerel.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;

public final class ItemCooldownManager {

    private final Map<UUID, Map<Material, Long>> lastUse = new HashMap<>();

    public long getRemainingSeconds(UUID uuid, Material mat, long cooldownSeconds) {
        Map<Material, Long> playerData = lastUse.get(uuid);
        if (playerData == null) {
            return 0;
        }

        Long last = playerData.get(mat);
        if (last == null) {
            return 0;
        }

        long elapsedMillis = System.currentTimeMillis() - last;
        // With a 5 s cooldown and 3200 ms elapsed, 1800 ms remain and rounding up reports 2. Zero
        // or negative remaining time reports 0.
        long remainingMillis = cooldownSeconds * 1000L - elapsedMillis;
        // Round up to whole seconds.
        return remainingMillis <= 0 ? 0 : (remainingMillis + 999) / 1000;
    }

    public void recordUse(UUID uuid, Material mat) {
        lastUse.computeIfAbsent(uuid, k -> new HashMap<>()).put(mat, System.currentTimeMillis());
    }

    public void clearPlayer(UUID uuid) {
        lastUse.remove(uuid);
    }

    public void clearAll() {
        lastUse.clear();
    }
}
