/*
 * Counts how many times each player used each material during the current fight and checks that
 * count against a limit the caller gives. The combat tag manager decides when a fight has ended.
 */
package com.pelrerel.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;

public final class ItemUsageLimiter {

    private final CombatTagManager combatTagManager;
    private final Map<UUID, Map<Material, Integer>> usesThisFight = new HashMap<>();

    public ItemUsageLimiter(CombatTagManager combatTagManager) {
        this.combatTagManager = combatTagManager;
    }

    /**
     * Clearing happens here, not in recordUse, so uses recorded while untagged stay until the next
     * check. With limit 2 and two recorded uses it returns true, and a limit of 0 always returns
     * true.
     */
    public boolean wouldExceedLimit(UUID uuid, Material mat, int limit) {
        // Counts reset once the player is out of combat.
        if (!combatTagManager.isTagged(uuid)) {
            usesThisFight.remove(uuid);
        }

        Map<Material, Integer> counts = usesThisFight.get(uuid);
        int current = counts == null ? 0 : counts.getOrDefault(mat, 0);
        return current >= limit;
    }

    public void recordUse(UUID uuid, Material mat) {
        usesThisFight.computeIfAbsent(uuid, k -> new HashMap<>()).merge(mat, 1, Integer::sum);
    }

    public void clearPlayer(UUID uuid) {
        usesThisFight.remove(uuid);
    }

    public void clearAll() {
        usesThisFight.clear();
    }
}
