package com.pelrerel.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public final class CombatTracker {

    /**
     * victim UUID -> (active attacker UUID -> millisecond timestamp of their last hit)
     */
    private final Map<UUID, Map<UUID, Long>> engagements = new HashMap<>();

    /**
     * Registers a hit from attacker on victim and returns whether the hit is allowed.
     * A hit is allowed if the attacker is already counted as active, or the victim has
     * fewer than maxAttackers active players targeting them.
     */
    public boolean registerHit(UUID victim, UUID attacker, int maxAttackers, long windowMillis) {
        long now = System.currentTimeMillis();
        // Created on the first hit; a map left empty is only dropped by purgeExpired.
        Map<UUID, Long> attackers = engagements.computeIfAbsent(victim, k -> new HashMap<>());

        // Purging first lets attackers whose window lapsed free their slot before the cap check.
        purgeStale(attackers, now, windowMillis);

        // Already an active attacker — always allow and refresh their timestamp
        if (attackers.containsKey(attacker)) {
            attackers.put(attacker, now);
            return true;
        }

        // New attacker — allow only if under the cap
        if (attackers.size() < maxAttackers) {
            attackers.put(attacker, now);
            return true;
        }

        return false;
    }

    /** Returns the number of recent attackers on this victim within the window. */
    public int activeAttackerCount(UUID victim, long windowMillis) {
        // Queries never create a victim entry.
        Map<UUID, Long> attackers = engagements.get(victim);
        if (attackers == null) return 0;
        purgeStale(attackers, System.currentTimeMillis(), windowMillis);
        return attackers.size();
    }

    /** Returns true if this attacker is currently an active engagement on this victim. */
    public boolean isEngagedAttacker(UUID victim, UUID attacker, long windowMillis) {
        Map<UUID, Long> attackers = engagements.get(victim);
        if (attackers == null) return false;
        purgeStale(attackers, System.currentTimeMillis(), windowMillis);
        return attackers.containsKey(attacker);
    }

    /** Clears all engagement data for a player, both as victim and as attacker. */
    public void clearPlayer(UUID uuid) {
        engagements.remove(uuid);
        // Also removes the player as attacker from every victim, which can leave empty maps until
        // purgeExpired.
        for (Map<UUID, Long> attackers : engagements.values()) {
            attackers.remove(uuid);
        }
    }

    public void clearAll() {
        engagements.clear();
    }

    /** Purges all stale entries and drops victims with no attackers left. */
    public void purgeExpired(long windowMillis) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Map<UUID, Long>>> it = engagements.entrySet().iterator();
        while (it.hasNext()) {
            Map<UUID, Long> attackers = it.next().getValue();
            purgeStale(attackers, now, windowMillis);
            if (attackers.isEmpty()) {
                it.remove();
            }
        }
    }

    private void purgeStale(Map<UUID, Long> attackers, long now, long windowMillis) {
        // Only hits strictly older than the window go: with 10000 ms, a hit exactly 10000 ms old
        // still counts.
        attackers.entrySet().removeIf(e -> now - e.getValue() > windowMillis);
    }
}
