/*
 * Records a protection deadline for each player and schedules a server task that clears it once
 * the duration elapses, running the caller's callback only if the deadline was still recorded at
 * that moment. Both maps are keyed by player UUID and must be changed together: forfeit, clear and
 * clearAll cancel the pending task as well as dropping the deadline, so their callbacks never
 * fire.
 */
package com.pelrerel.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tracks spawn protection state per player.
 */
public final class SpawnProtectionManager {

    private final JavaPlugin plugin;
    private final Map<UUID, Long> protectedUntil = new HashMap<>();
    private final Map<UUID, BukkitTask> expiryTasks = new HashMap<>();

    public SpawnProtectionManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void protect(Player player, long durationMillis, Runnable onNaturalExpiry) {
        UUID uuid = player.getUniqueId();
        protectedUntil.put(uuid, System.currentTimeMillis() + durationMillis);

        // Re-protecting cancels the earlier task so its callback cannot end the new, longer
        // protection early.
        BukkitTask existing = expiryTasks.remove(uuid);
        if (existing != null) existing.cancel();

        // Converts millis to server ticks at 50 ms each, e.g. 3000 ms gives 60 ticks; 30 ms gives
        // 0, raised to 1.
        long ticks = Math.max(1L, durationMillis / 50L);
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            expiryTasks.remove(uuid);
            // A deadline already removed by forfeit or by the lazy check in isProtected skips the
            // callback.
            if (protectedUntil.remove(uuid) != null) {
                if (onNaturalExpiry != null) onNaturalExpiry.run();
            }
        }, ticks);
        expiryTasks.put(uuid, task);
    }

    public boolean isProtected(UUID uuid) {
        Long until = protectedUntil.get(uuid);
        if (until == null) return false;
        // The comparison is strict, so a player is still protected at exactly the deadline
        // millisecond.
        if (System.currentTimeMillis() > until) {
            protectedUntil.remove(uuid);
            return false;
        }
        return true;
    }

    public boolean forfeit(UUID uuid) {
        boolean wasProtected = protectedUntil.remove(uuid) != null;
        BukkitTask task = expiryTasks.remove(uuid);
        if (task != null) task.cancel();
        return wasProtected;
    }

    public void clear(UUID uuid) {
        forfeit(uuid);
    }

    public void clearAll() {
        protectedUntil.clear();
        for (BukkitTask task : expiryTasks.values()) {
            task.cancel();
        }
        expiryTasks.clear();
    }
}
