package com.pelrerel.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;

/**
 * Tracks windup cooldown timestamps per player per weapon type.
 * Runtime only — no persistence.
 */
public final class WeaponWindupManager {

    private final Map<UUID, Map<Material, Long>> lastUse = new HashMap<>();

    /**
     * Returns remaining windup wait in seconds, or 0 if ready.
     */
    public double getRemainingSeconds(UUID uuid, Material weapon, double waitSeconds) {
        Map<Material, Long> playerData = lastUse.get(uuid);
        // A player or weapon with no recorded use is ready at once.
        if (playerData == null) return 0;

        Long last = playerData.get(weapon);
        if (last == null) return 0;

        // With waitSeconds at 2.5 and the last use 1000 ms ago, 1.5 seconds remain.
        double elapsedSeconds = (System.currentTimeMillis() - last) / 1000.0;
        double remaining = waitSeconds - elapsedSeconds;
        return remaining <= 0 ? 0 : remaining;
    }

    public void recordUse(UUID uuid, Material weapon) {
        // Only the latest use per weapon is kept; each call overwrites it.
        lastUse.computeIfAbsent(uuid, k -> new HashMap<>())
                .put(weapon, System.currentTimeMillis());
    }

    public void clearPlayer(UUID uuid) {
        lastUse.remove(uuid);
    }

    public void clearAll() {
        lastUse.clear();
    }
}
