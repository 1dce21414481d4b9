package com.pelrerel.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class CombatTimerBossBarManager {

    private final JavaPlugin plugin;

    private final Map<UUID, BossBar> bars = new HashMap<>();
    private final Map<UUID, BukkitTask> tasks = new HashMap<>();
    private final Map<UUID, Long> endTimes = new HashMap<>();

    public CombatTimerBossBarManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts (or restarts) a countdown boss bar for the player.
     * The bar text is refreshed every second with the remaining time.
     *
     * @param player         the player to show the bar to
     * @param durationMillis how long the combat timer lasts
     * @param textTemplate   display text with %time% placeholder (seconds remaining)
     * @param color          boss bar color
     * @param overlay        boss bar overlay style
     * @param onNaturalExpiry callback fired if the timer naturally runs out (not when stopped externally)
     */
    public void start(Player player, long durationMillis, String textTemplate, BossBar.Color color, BossBar.Overlay overlay, Runnable onNaturalExpiry) {
        UUID id = player.getUniqueId();
        // Resetting the end time first makes a repeat call restart the countdown from the full
        // duration.
        endTimes.put(id, System.currentTimeMillis() + durationMillis);

        BossBar bar = bars.get(id);
        if (bar == null) {
            // Placeholder title; updateBar replaces it right away.
            bar = BossBar.bossBar(Component.text("Combat"), 1.0f, color, overlay);
            bars.put(id, bar);
            player.showBossBar(bar);
        } else {
            bar.color(color);
            bar.overlay(overlay);
        }

        // Sets the text now because the first tick only runs one second later.
        updateBar(id, textTemplate, durationMillis);

        // Cancel any earlier ticker so only one runs per player and an old one cannot fire its
        // expiry callback.
        BukkitTask existingTask = tasks.remove(id);
        if (existingTask != null) existingTask.cancel();

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(
                plugin,
                () -> tick(id, textTemplate, durationMillis, onNaturalExpiry),
                20L,
                20L
        );
        tasks.put(id, task);
    }

    private void tick(UUID id, String textTemplate, long totalDurationMillis, Runnable onNaturalExpiry) {
        Long endTime = endTimes.get(id);
        // No end time means the timer was stopped elsewhere; stop again to cancel this task.
        if (endTime == null) {
            stop(id);
            return;
        }

        long remaining = endTime - System.currentTimeMillis();
        if (remaining <= 0) {
            // Stop before running the callback, so a callback that calls start again is not undone
            // by this stop.
            stop(id);
            if (onNaturalExpiry != null) {
                onNaturalExpiry.run();
            }
            return;
        }

        updateBar(id, textTemplate, remaining);
    }

    private void updateBar(UUID id, String textTemplate, long remainingMillis) {
        BossBar bar = bars.get(id);
        if (bar == null) return;

        // Rounds up: 1500 ms shows 2, 1000 ms shows 1, 1 ms shows 1, so 0 never shows while time
        // remains.
        long remainingSeconds = Math.max(0, (remainingMillis + 999) / 1000);
        String raw = textTemplate.replace("%time%", String.valueOf(remainingSeconds));
        bar.name(LegacyComponentSerializer.legacyAmpersand().deserialize(raw));
    }

    public void stop(UUID id) {
        BossBar bar = bars.remove(id);
        if (bar != null) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                player.hideBossBar(bar);
            }
        }
        BukkitTask task = tasks.remove(id);
        if (task != null) task.cancel();
        endTimes.remove(id);
    }

    public void stopAll() {
        // Copy the keys because stop removes from bars while iterating.
        for (UUID id : new HashSet<>(bars.keySet())) {
            stop(id);
        }
    }
}
