package com.pelrerel.listeners;

import com.pelrerel.PelreRel;
import com.pelrerel.util.PelreRelConfig;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Cleans up all per-player state when a player disconnects, so that no stale data
 * (combat tracking entries, open boss bars, item cooldowns, etc.) lingers in memory.
 * Players who log out while combat-tagged are marked and punished when they rejoin.
 */
public final class PlayerConnectionListener implements Listener {

    private final PelreRel plugin;

    public PlayerConnectionListener(PelreRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Per-player state is cleared on every quit, tagged or not.
        plugin.getCombatTracker().clearPlayer(player.getUniqueId());
        plugin.getBossBarManager().hide(player.getUniqueId());
        plugin.getItemCooldownManager().clearPlayer(player.getUniqueId());
        plugin.getItemUsageLimiter().clearPlayer(player.getUniqueId());
        plugin.getWeaponWindupManager().clearPlayer(player.getUniqueId());
        plugin.getSpawnProtectionManager().clear(player.getUniqueId());
        plugin.getCpsTracker().clearPlayer(player.getUniqueId());
        plugin.getCombatTimerBossBarManager().stop(player.getUniqueId());

        PelreRelConfig cfg = plugin.getPelreRelConfig();
        // The tag is checked before it is cleared below. Moving that clear above this check would
        // stop combat loggers from being marked.
        if (cfg.isCombatTagEnabled() && cfg.isPunishCombatLog()
            && plugin.getCombatTagManager().isTagged(player.getUniqueId())) {
            // The pending mark outlives the quit so the punishment can run on the next join.
            plugin.getCombatLogStore().markPending(player.getUniqueId(), player.getName());

            if (cfg.isCombatTagNotifyStaff()) {
                // The logger is passed as both victim and attacker because no other player is
                // involved.
                Component alert = cfg.formatMessage("combat-log-punished", player, player);
                for (Player staff : Bukkit.getOnlinePlayers()) {
                    if (staff.hasPermission(cfg.getStaffAlertPermission())) {
                        staff.sendMessage(alert);
                    }
                }
            }
        }

        plugin.getCombatTagManager().clear(player.getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getCombatLogStore().isPending(player.getUniqueId())) {
            return;
        }

        // The delay is 5 ticks, a quarter second at 20 ticks per second, so the kill applies after
        // the join has finished. The mark is cleared only then, so a player who leaves again within
        // the delay is still punished on the next join.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            plugin.getCombatLogStore().clearPending(player.getUniqueId());
            player.setHealth(0.0);
            player.sendMessage(plugin.getPelreRelConfig()
                .formatMessage("combat-log-rejoin-punished", player, player));
            Bukkit.broadcast(plugin.getPelreRelConfig()
                .formatCustom("combat-log-death-broadcast", "player", player.getName()));
        }, 5L);
    }
}
