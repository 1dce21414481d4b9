/*
 * Handles player-on-player damage, whether from a melee hit or from a projectile a player shot,
 * and runs a fixed chain of gates before and around the attacker limit. The gates run in this
 * order: disabled world, environment checks, spawn protection, counterattack restriction, weapon
 * wind-up, bypass and exempt permissions, and finally CombatTracker.registerHit. Any gate that
 * returns early skips every later one, so a hit stopped by wind-up is never counted toward the
 * victim's attackers. An allowed hit may combat-tag both players. A refused hit is cancelled or
 * scaled, then drives attacker and victim messages, the victim's boss bar and staff alerts.
 */
package com.pelrerel.listeners;

import com.pelrerel.PelreRel;
import com.pelrerel.integration.WorldGuardHook;
import com.pelrerel.util.CombatTracker;
import com.pelrerel.util.PelreRelConfig;
import com.pelrerel.util.Format;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/**
 * The core of the plugin. Listens for player-vs-player melee and projectile damage and
 * decides whether the attacking player should be allowed to deal damage, based on
 * how many unique players are currently attacking the target within the configured window.
 *
 * Events that are already cancelled are ignored.
 */
public final class DamageListener implements Listener {

    private final PelreRel plugin;
    /**
     * Fetched once in the constructor, while the config is read again on every event. It holds the
     * per-player attacker records behind both the attacker limit and the counterattack check.
     */
    private final CombatTracker tracker;

    public DamageListener(PelreRel plugin) {
        this.plugin = plugin;
        this.tracker = plugin.getCombatTracker();
    }

    /**
     * LOW priority runs this before handlers at NORMAL and above, so those see any cancellation or
     * scaled damage set here.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        Player attacker = resolveAttacker(event.getDamager());
        // A null attacker means a non-player damager or a projectile with no player shooter.
        // Hitting yourself, for example with your own arrow, is never limited or tagged.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        PelreRelConfig cfg = plugin.getPelreRelConfig();

        if (cfg.isWorldDisabled(victim.getWorld().getName())) {
            return;
        }

        // The bypass on either side skips the environment checks and the spawn-protection block,
        // but not the attacker's own forfeiture below.
        boolean checksBypassed = attacker.hasPermission("pelrerel.bypass.checks")
            || victim.hasPermission("pelrerel.bypass.checks");
        // An environment block returns without cancelling, so the event is left exactly as other
        // plugins and the server decide.
        if (!checksBypassed && isEnvironmentBlocked(victim, attacker, cfg)) {
            return;
        }

        if (cfg.isSpawnProtectionEnabled()) {
            if (!checksBypassed && plugin.getSpawnProtectionManager().isProtected(victim.getUniqueId())) {
                event.setCancelled(true);
                return;
            }
            // This runs even when checks are bypassed, so attacking always calls forfeit for the
            // attacker. The message is sent only when forfeit returns true.
            if (plugin.getSpawnProtectionManager().forfeit(attacker.getUniqueId())) {
                attacker.sendMessage(cfg.formatRaw("spawn-protection-forfeited"));
            }
        }

        // An attacker who already has at least the maximum number of active attackers may only hit
        // players the tracker reports as engaged attackers of them. Example with a maximum of 2: A
        // is being hit by B and C, giving a count of 2. A may hit B back if B is engaged, but A
        // hitting D is cancelled.
        if (!attacker.hasPermission("pelrerel.bypass.limit")
            && cfg.isRestrictProtectedCounterattack()) {
            int attackerActiveAttackers = tracker.activeAttackerCount(
                attacker.getUniqueId(), cfg.getCombatWindowMillis());
            boolean attackerIsAtCap = attackerActiveAttackers >= cfg.getMaxAttackers();
            boolean victimIsOneOfAttackersAttackers = tracker.isEngagedAttacker(
                attacker.getUniqueId(), victim.getUniqueId(), cfg.getCombatWindowMillis());
            if (attackerIsAtCap && !victimIsOneOfAttackersAttackers) {
                event.setCancelled(true);
                Component message = cfg.formatMessage("protected-cannot-counter", victim, attacker);
                if (cfg.useActionbarForAttacker()) {
                    attacker.sendActionBar(message);
                } else {
                    attacker.sendMessage(message);
                }
                return;
            }
        }

        // The && chain short-circuits, so applyWeaponWindup, which can record a use, only runs
        // when every flag before it holds.
        if (!attacker.hasPermission("pelrerel.bypass.items")
            && cfg.isItemRestrictionsEnabled()
            && cfg.isWeaponWaitEnabled()
            && applyWeaponWindup(event, attacker, cfg)) {
            return;
        }

        // These hits go through untouched. They are not registered in the tracker and tag nobody.
        if (attacker.hasPermission("pelrerel.bypass.limit")
            || victim.hasPermission("pelrerel.exempt")) {
            return;
        }

        // registerHit both records the hit and decides it. False means the victim's attacker limit
        // within the window is already taken by others.
        boolean allowed = tracker.registerHit(
            victim.getUniqueId(), attacker.getUniqueId(),
            cfg.getMaxAttackers(), cfg.getCombatWindowMillis()
        );

        if (allowed) {
            if (cfg.isCombatTagEnabled()) {
                if (cfg.isTagVictim()) {
                    announceCombatStart(victim, cfg);
                }
                if (cfg.isTagAttacker()) {
                    announceCombatStart(attacker, cfg);
                }
            }
            return;
        }

        // When blocked damage is not cancelled, it is scaled instead. For example, 8.0 damage with
        // a multiplier of 0.5 deals 4.0.
        if (cfg.isCancelBlockedDamage()) {
            event.setCancelled(true);
        } else {
            event.setDamage(event.getDamage() * cfg.getReducedDamageMultiplier());
        }

        if (cfg.isNotifyAttacker()) {
            Component message = cfg.formatMessage("attacker-blocked", victim, attacker);
            if (cfg.useActionbarForAttacker()) {
                attacker.sendActionBar(message);
            } else {
                attacker.sendMessage(message);
            }
        }

        if (cfg.isNotifyVictim()) {
            victim.sendMessage(cfg.formatMessage("victim-protected", victim, attacker));
        }

        if (cfg.isBossBarEnabled()) {
            // The count is read from the tracker after registerHit has run for this hit.
            int activeCount = tracker.activeAttackerCount(victim.getUniqueId(), cfg.getCombatWindowMillis());
            plugin.getBossBarManager().showProtection(
                victim, activeCount, cfg.getMaxAttackers(),
                cfg.getBossBarDurationSeconds(), cfg.getBossBarText(),
                cfg.getBossBarColor(), cfg.getBossBarOverlay()
            );
        }

        if (cfg.isStaffAlertEnabled()) {
            // Only blocked hits reach here, so the threshold counts refused hits for this attacker
            // and victim pair within the alert window.
            boolean triggered = plugin.getStaffAlertTracker().recordAndCheckThreshold(
                attacker.getUniqueId(), victim.getUniqueId(),
                cfg.getStaffAlertThreshold(), cfg.getStaffAlertWindowMillis()
            );
            if (triggered) {
                Component alert = cfg.formatMessage("staff-alert-spam", victim, attacker);
                for (Player staff : Bukkit.getOnlinePlayers()) {
                    if (staff.hasPermission(cfg.getStaffAlertPermission())) {
                        staff.sendMessage(alert);
                    }
                }
            }
        }
    }

    /**
     * The tag state is read before tag() refreshes the duration. On every allowed hit the tag and
     * timer bar restart, but the start message and item warnings only go out when the player was
     * not tagged before.
     */
    private void announceCombatStart(Player player, PelreRelConfig cfg) {
        boolean wasAlreadyTagged = plugin.getCombatTagManager().isTagged(player.getUniqueId());

        long duration = cfg.getCombatTagDurationMillis();
        plugin.getCombatTagManager().tag(player.getUniqueId(), duration);

        if (cfg.isCombatTimerBossBarEnabled()) {
            plugin.getCombatTimerBossBarManager().start(
                player, duration,
                cfg.getCombatTimerBossBarText(),
                cfg.getCombatTimerBossBarColor(),
                cfg.getCombatTimerBossBarOverlay(),
                () -> player.sendMessage(cfg.formatRaw("combat-ended")));
        }

        if (!wasAlreadyTagged) {
            // Integer division truncates, so 15500 ms shows as "15".
            player.sendMessage(cfg.formatCustom("combat-started", "time", String.valueOf(duration / 1000)));
            warnOverLimitItems(player, cfg);
        }
    }

    private void warnOverLimitItems(Player player, PelreRelConfig cfg) {
        if (!cfg.isItemRestrictionsEnabled() || !cfg.isLimitedPerFightEnabled()) {
            return;
        }
        for (Map.Entry<Material, Integer> entry : cfg.getLimitedPerFightAmounts().entrySet()) {
            Material material = entry.getKey();
            int limit = entry.getValue();
            int count = countMaterial(player, material);
            // The check is strictly greater than, so holding exactly the limit gives no warning.
            // For example, a limit of 2 while holding 3 warns.
            if (count > limit) {
                player.sendMessage(cfg.formatCustom("fight-start-item-warning",
                    "item", Format.niceName(material),
                    "count", String.valueOf(count),
                    "limit", String.valueOf(limit)));
            }
        }
    }

    private int countMaterial(Player player, Material material) {
        int count = 0;
        // Storage slots only; the off hand is counted separately below.
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material) {
                count += stack.getAmount();
            }
        }
        ItemStack offHand = player.getInventory().getItemInOffHand();
        // Storage entries may be null and are checked. The off-hand stack is compared directly.
        if (offHand.getType() == material) {
            count += offHand.getAmount();
        }
        return count;
    }

    /**
     * Returns true only when the hit was cancelled for wind-up, which makes the caller stop.
     */
    private boolean applyWeaponWindup(EntityDamageByEntityEvent event, Player attacker,
                                      PelreRelConfig cfg) {
        Material weapon = resolveWeaponMaterial(event.getDamager(), attacker);
        if (weapon == null) {
            return false;
        }
        Double waitSeconds = cfg.getWeaponWaitSeconds(weapon);
        // A null or non-positive wait means this weapon has no wind-up.
        if (waitSeconds == null || waitSeconds <= 0) {
            return false;
        }
        double remaining = plugin.getWeaponWindupManager()
            .getRemainingSeconds(attacker.getUniqueId(), weapon, waitSeconds);
        if (remaining > 0) {
            event.setCancelled(true);
            // The remaining time is shown with one decimal, for example 0.87 seconds shows as
            // "0.9".
            attacker.sendActionBar(cfg.formatItemMessage("weapon-wait", weapon.name(),
                String.format("%.1f", remaining)));
            return true;
        }
        // A use is recorded only when the hit passes. A cancelled attempt records nothing.
        plugin.getWeaponWindupManager().recordUse(attacker.getUniqueId(), weapon);
        return false;
    }

    /**
     * A thrown trident counts as a trident; a direct melee hit uses the item in the
     * attacker's main hand. Other projectiles have no weapon material.
     */
    private Material resolveWeaponMaterial(Entity damager, Player attacker) {
        if (damager instanceof Trident) {
            return Material.TRIDENT;
        }
        if (damager instanceof Player) {
            // In this branch the damager is the attacker. An empty hand gives AIR, which is then
            // looked up in the config like any other material.
            return attacker.getInventory().getItemInMainHand().getType();
        }
        return null;
    }

    /**
     * Returns true if PvP should be left fully alone for this pair: a player in creative or
     * spectator mode, an NPC, or a location where WorldGuard does not allow PvP. We check all
     * of these before tagging anyone or touching the event.
     */
    private boolean isEnvironmentBlocked(Player victim, Player attacker, PelreRelConfig cfg) {
        if (cfg.isCreativeSpectatorCheckEnabled()) {
            GameMode victimMode = victim.getGameMode();
            GameMode attackerMode = attacker.getGameMode();
            if (victimMode == GameMode.CREATIVE || victimMode == GameMode.SPECTATOR
                || attackerMode == GameMode.CREATIVE || attackerMode == GameMode.SPECTATOR) {
                return true;
            }
        }

        // Checks for metadata under the key "NPC" on either player.
        if (cfg.isCitizensCheckEnabled() && (victim.hasMetadata("NPC") || attacker.hasMetadata("NPC"))) {
            return true;
        }

        if (cfg.isWorldGuardCheckEnabled()) {
            WorldGuardHook hook = plugin.getWorldGuardHook();
            // Without a hook the WorldGuard check is skipped. Only the victim's location is
            // tested.
            if (hook != null && !hook.isPvpAllowed(victim.getLocation())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Extracts the "real" attacking player, whether the damage came directly from a player's
     * melee hit or from a projectile fired by a player (arrow, snowball, trident, etc.).
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            // Projectiles from dispensers, mobs or other non-player sources give null, so those
            // hits are ignored.
            if (shooter instanceof Player shooterPlayer) {
                return shooterPlayer;
            }
        }
        return null;
    }
}
