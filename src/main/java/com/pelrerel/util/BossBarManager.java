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

public final class BossBarManager {

    private final JavaPlugin plugin;

    private final Map<UUID, BossBar> activeBars = new HashMap<>();
    private final Map<UUID, BukkitTask> hideTasks = new HashMap<>();

    public BossBarManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Shows (or refreshes) the protection boss bar for a player.
     * <ul>
     *   <li>Text shows how many active attackers out of max allowed.</li>
     *   <li>Progress bar fills as active attackers increase.</li>
     *   <li>Progress = activeCount / max, clamped to the range 0.0 to 1.0.</li>
     * </ul>
     *
     * @param victim          the protected player
     * @param activeCount     current number of active attackers
     * @param max             maximum allowed attackers
     * @param durationSeconds how long the bar stays visible after this call
     * @param textTemplate    display text with %count% and %max% placeholders
     * @param color           boss bar color
     * @param overlay         boss bar overlay style
     */
    public void showProtection(Player victim, int activeCount, int max, int durationSeconds, String textTemplate, BossBar.Color color, BossBar.Overlay overlay) {
        UUID id = victim.getUniqueId();

        // Cancel the pending hide so a timer from an earlier call cannot hide the refreshed bar
        // before the new duration ends.
        BukkitTask existing = hideTasks.remove(id);
        if (existing != null) {
            existing.cancel();
        }

        String raw = textTemplate
                .replace("%count%", String.valueOf(activeCount))
                .replace("%max%", String.valueOf(max));
        Component title = LegacyComponentSerializer.legacyAmpersand().deserialize(raw);

        // Example: 2 of 3 attackers gives about 0.667; 5 of 3 is clamped to 1.0 and a negative
        // count to 0.0.
        float progress = (float) Math.min(1.0, Math.max(0.0, (double) activeCount / max));

        // One bar per player is reused and updated in place, so showBossBar is sent only when the
        // bar is first created.
        BossBar bar = activeBars.get(id);
        if (bar == null) {
            bar = BossBar.bossBar(title, progress, color, overlay);
            activeBars.put(id, bar);
            victim.showBossBar(bar);
        } else {
            bar.name(title);
            bar.progress(progress);
            bar.color(color);
            bar.overlay(overlay);
        }

        BukkitTask task = Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> hide(id),
                durationSeconds * 20L
        );
        hideTasks.put(id, task);
    }

    public void hide(UUID id) {
        BossBar bar = activeBars.remove(id);
        if (bar != null) {
            Player player = Bukkit.getPlayer(id);
            // An offline player is sent nothing, but the bar is still dropped from the map.
            if (player != null) {
                player.hideBossBar(bar);
            }
        }
        // Cancelling here stops a stale timer from later hiding a bar shown by a newer call.
        BukkitTask task = hideTasks.remove(id);
        if (task != null) {
            task.cancel();
        }
    }

    public void hideAll() {
        // Copy the keys because hide removes from activeBars while iterating.
        for (UUID id : new HashSet<>(activeBars.keySet())) {
            hide(id);
        }
    }
}
