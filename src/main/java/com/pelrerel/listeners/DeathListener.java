/*
 * Handles a player death by clearing the victim's combat tracking, combat tag and timer boss bar.
 * It then, as the config allows, records stats, moves killstreaks and pays out any bounty on the
 * victim. The killer comes from getKiller and is null when no player is credited. Every
 * killer-dependent step is skipped in that case, while the victim's state is still cleared and
 * their streak still reset.
 */
package com.pelrerel.listeners;

import com.pelrerel.PelreRel;
import com.pelrerel.util.PelreRelConfig;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class DeathListener implements Listener {

    private final PelreRel plugin;

    public DeathListener(PelreRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        PelreRelConfig cfg = plugin.getPelreRelConfig();

        plugin.getCombatTracker().clearPlayer(victim.getUniqueId());

        plugin.getCombatTagManager().clear(victim.getUniqueId());
        plugin.getCombatTimerBossBarManager().stop(victim.getUniqueId());

        if (cfg.isStatsEnabled()) {
            plugin.getCombatStatsStore().recordDeath(victim.getUniqueId(), victim.getName());
            if (killer != null) {
                plugin.getCombatStatsStore().recordKill(killer.getUniqueId(), killer.getName());
            }
        }

        if (cfg.isKillstreaksEnabled()) {
            // The streak is read before the reset, otherwise the lost-streak message would always
            // see 0.
            int lostStreak = plugin.getKillstreakManager().getStreak(victim.getUniqueId());
            plugin.getKillstreakManager().resetStreak(victim.getUniqueId());
            if (lostStreak > 0) {
                victim.sendMessage(cfg.formatCustom("victim-streak-lost",
                    "streak", String.valueOf(lostStreak)));
            }

            if (killer != null) {
                // incrementStreak returns the new value. A milestone fires only on an exact match:
                // with milestones {5, 10}, it announces at 5 but not at 6.
                int streak = plugin.getKillstreakManager().incrementStreak(killer.getUniqueId());
                killer.sendMessage(cfg.formatCustom("kill-feedback",
                    "victim", victim.getName(), "streak", String.valueOf(streak)));
                if (cfg.getKillstreakMilestones().contains(streak)) {
                    Component announcement = cfg.formatCustom("killstreak-announcement",
                        "player", killer.getName(), "streak", String.valueOf(streak));
                    Bukkit.broadcast(announcement);
                }
            }
        }

        if (cfg.isBountyEnabled() && killer != null) {
            double bounty = plugin.getBountyStore().getBounty(victim.getUniqueId());
            if (bounty > 0) {
                // The bounty is cleared before the command runs and the broadcast goes out. The
                // amount keeps its double form in text, so 100 becomes "100.0".
                plugin.getBountyStore().clearBounty(victim.getUniqueId());
                String payoutCommand = cfg.getBountyPayoutCommand();
                // A null or blank command skips only the payout. The claim is still broadcast.
                if (payoutCommand != null && !payoutCommand.isBlank()) {
                    String dispatched = payoutCommand
                        .replace("%player%", killer.getName())
                        .replace("%amount%", String.valueOf(bounty));
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), dispatched);
                }
                Component claimed = cfg.formatCustom("bounty-claimed",
                    "player", killer.getName(), "victim", victim.getName(),
                    "amount", String.valueOf(bounty));
                Bukkit.broadcast(claimed);
            }
        }
    }
}
