/*
 * Calls the plugin's trackers and config directly, taken from the instance that start returns, to
 * pin down the counting and timing rules the other tests rest on, plus a few console edge cases.
 * Windows are given in milliseconds, so sleeps of 20 to 150 ms cross them.
 */
package com.pelrerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrerel.util.CombatTracker;
import com.pelrerel.util.CpsTracker;
import com.pelrerel.util.ItemCooldownManager;
import com.pelrerel.util.ItemUsageLimiter;
import com.pelrerel.util.PelreRelConfig;
import com.pelrerel.util.StaffAlertTracker;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Material;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, taken from the plugin as it wired itself on start. */
class RulesTest extends ServerTestBase {

    /**
     * Random ids for players who never join; the trackers receive only these ids.
     */
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    private final UUID c = UUID.randomUUID();

    @Test
    void combatTrackerCapsNewAttackersUntilTheirWindowLapses() throws Exception {
        CombatTracker tracker = start().getCombatTracker();
        UUID victim = UUID.randomUUID();
        // Cap 2 in a 100 ms window: a and b take the slots and c is refused, but a repeat hit by a
        // is still let in.
        assertTrue(tracker.registerHit(victim, a, 2, 100));
        assertTrue(tracker.registerHit(victim, b, 2, 100));
        assertFalse(tracker.registerHit(victim, c, 2, 100));
        assertTrue(tracker.registerHit(victim, a, 2, 100));
        assertTrue(tracker.isEngagedAttacker(victim, b, 100));

        // 150 ms outlasts the window, so the count drops to zero and c gets in.
        Thread.sleep(150);
        assertEquals(0, tracker.activeAttackerCount(victim, 100));
        assertTrue(tracker.registerHit(victim, c, 2, 100));
    }

    @Test
    void staffAlertTrackerStartsOverAfterAnAlert() throws Exception {
        StaffAlertTracker alerts = start().getStaffAlertTracker();
        // Threshold 2: the second a,b record triggers and the count starts over; the pair a,c
        // keeps its own count, and the fourth a,b record triggers again.
        assertFalse(alerts.recordAndCheckThreshold(a, b, 2, 10_000));
        assertTrue(alerts.recordAndCheckThreshold(a, b, 2, 10_000));
        assertFalse(alerts.recordAndCheckThreshold(a, b, 2, 10_000));
        assertFalse(alerts.recordAndCheckThreshold(a, c, 2, 10_000));
        assertTrue(alerts.recordAndCheckThreshold(a, b, 2, 10_000));
    }

    @Test
    void cpsTrackerNeedsAnUnbrokenStreakAndHonoursTheCooldown() throws Exception {
        CpsTracker cps = start().getCpsTracker();
        // Two swings give a rate of 2. The first sample at threshold 2 starts a streak and
        // threshold 3 breaks it; the next two in a row reach the two samples needed, the cooldown
        // keeps the following two quiet, and the rate stays 2.
        cps.recordSwing(a);
        cps.recordSwing(a);
        assertFalse(cps.sampleAndCheck(a, 2, 2, 60_000));
        assertFalse(cps.sampleAndCheck(a, 3, 2, 60_000));
        assertFalse(cps.sampleAndCheck(a, 2, 2, 60_000));
        assertTrue(cps.sampleAndCheck(a, 2, 2, 60_000));
        assertFalse(cps.sampleAndCheck(a, 2, 2, 60_000));
        assertFalse(cps.sampleAndCheck(a, 2, 2, 60_000));
        assertEquals(2, cps.getCurrentCps(a));
    }

    @Test
    void itemCooldownRoundsUpToWholeSeconds() throws Exception {
        ItemCooldownManager cooldowns = start().getItemCooldownManager();
        // With no use there is no time left; 20 ms into a 5-second cooldown the 4.98 seconds round
        // up to 5, and a 0-second cooldown gives 0.
        assertEquals(0, cooldowns.getRemainingSeconds(a, Material.ENDER_PEARL, 5));
        cooldowns.recordUse(a, Material.ENDER_PEARL);
        Thread.sleep(20);
        assertEquals(5, cooldowns.getRemainingSeconds(a, Material.ENDER_PEARL, 5));
        assertEquals(0, cooldowns.getRemainingSeconds(a, Material.ENDER_PEARL, 0));
    }

    @Test
    void itemUsesResetOnceOutOfCombat() throws Exception {
        PelreRel plugin = start();
        ItemUsageLimiter limiter = plugin.getItemUsageLimiter();
        // The 100 ms tag makes both uses count for this fight and reach the golden apple limit of
        // 2, while totems keep their own count; after the tag lapses the count is gone.
        plugin.getCombatTagManager().tag(a, 100);
        limiter.recordUse(a, Material.GOLDEN_APPLE);
        limiter.recordUse(a, Material.GOLDEN_APPLE);
        assertTrue(limiter.wouldExceedLimit(a, Material.GOLDEN_APPLE, 2));
        assertFalse(limiter.wouldExceedLimit(a, Material.TOTEM_OF_UNDYING, 2));

        Thread.sleep(150);
        assertFalse(limiter.wouldExceedLimit(a, Material.GOLDEN_APPLE, 2));
    }

    @Test
    void configFloorsClampsAndParses() throws Exception {
        // Bad values: 0 attackers rises to 1, a negative window becomes 1000 ms, 1.5 is cut to 1.0
        // and negative protection becomes 0; colours are trimmed and matched without regard to
        // case, and an unknown colour falls back to red; unknown materials are logged.
        PelreRelConfig cfg = start("max-attackers", 0, "combat-window-seconds", -4,
                "reduced-damage-multiplier", 1.5, "spawn-protection.duration-seconds", -3,
                "combat-tag.timer-bossbar.color", " purple ", "boss-bar.color", "not-a-colour",
                "item-restrictions.cooldowns.items.minecraft:ender_pearl", 7,
                "item-restrictions.blocked-in-combat.items", List.of("chorus_fruit", "NOT_A_THING"),
                "escape-prevention.blocked-commands", List.of("/Spawn", "home"),
                "messages.victim-protected", "%attacker% %victim% %max% %window%").getPelreRelConfig();
        assertEquals(1, cfg.getMaxAttackers());
        assertEquals(1000, cfg.getCombatWindowMillis());
        assertEquals(1.0, cfg.getReducedDamageMultiplier());
        assertEquals(0, cfg.getSpawnProtectionMillis());
        assertEquals(BossBar.Color.PURPLE, cfg.getCombatTimerBossBarColor());
        assertEquals(BossBar.Color.RED, cfg.getBossBarColor());
        assertEquals(7, cfg.getCooldownSeconds(Material.ENDER_PEARL));
        assertTrue(cfg.isBlockedInCombat(Material.CHORUS_FRUIT));
        assertOut("[WARNING] [PelreRel] Unknown material in config: NOT_A_THING");
        assertTrue(cfg.isBlockedCommand("SPAWN"));
        assertTrue(cfg.isBlockedCommand("home"));
        // The check takes a bare label, so a label led by a slash does not match.
        assertFalse(cfg.isBlockedCommand("/home"));
        // The victim comes before the attacker, and the clamped cap and window fill %max% and
        // %window%.
        assertEquals("Eve Alice 1 1", Server.plain(cfg.formatMessage("victim-protected", "Alice", "Eve")));
    }

    @Test
    void blockedHitIsScaledWhenNotCancelled() throws Exception {
        start("max-attackers", 1, "cancel-blocked-damage", false, "reduced-damage-multiplier", 0.25);
        // Carl's blocked hit of 4 is scaled by 0.25 to 1.0, leaving 20 - 4 - 1 = 15.0.
        run("join Alice", "join Bob", "join Carl", "hit Bob Alice 4", "hit Carl Alice 4");
        assertOut("[hit] Carl -> Alice: 1.0 damage, knockback (0.4, 0.36, 0.0), health 15.0");
        assertOut("[actionbar -> Carl] Alice already has 1 attackers. Wait for a free slot.");
    }

    @Test
    void combatLoggerWhoLeavesWithinTheDelayIsPunishedNextJoin() throws Exception {
        start();
        // Alice rejoins and quits before the delay runs out, so she is killed only on the join
        // that lasts through it.
        run("join Alice", "join Bob", "hit Bob Alice", "quit Alice", "join Alice", "quit Alice", "wait 0.4");
        assertNoOut("[death] Alice");
        run("join Alice", "wait 0.4");
        assertOut("[death] Alice died");
    }

    @Test
    void commandErrorPaths() throws Exception {
        start();
        // Each line takes one error path: no permission, missing arguments, a non-number,
        // infinity, an amount under the 1.0 minimum, no victim, and an offline name twice.
        run("join Alice", "as Alice /pelrerel status",
                "as Alice /pelrerel bounty", "as Alice /pelrerel bounty set Bob",
                "as Alice /pelrerel bounty set Bob ten", "as Alice /pelrerel bounty set Bob Infinity",
                "as Alice /pelrerel bounty set Bob 0.5",
                "/pelrerel simulate", "/pelrerel status Nobody", "/pelrerel simulate Nobody");
        assertOut("[chat -> Alice] You do not have permission.");
        assertOut("[chat -> Alice] Usage: /pelrerel bounty <set|list|clear>");
        assertOut("[chat -> Alice] Usage: /pelrerel bounty set <player> <amount>");
        assertOut("[chat -> Alice] Invalid amount: ten");
        assertOut("[chat -> Alice] Invalid amount: Infinity");
        assertOut("[chat -> Alice] Minimum bounty amount is 1.0");
        assertOut("[console] Usage: /pelrerel simulate <victim> [extraBlockedHits]");
        assertOut("[console] Player not found or offline: Nobody");
        assertEquals(2, count("[console] Player not found or offline: Nobody"));
        assertNoOut("[broadcast]");

        // With nothing saved the list is empty, and with bounty.enabled false the command is
        // refused.
        restart();
        run("/pelrerel bounty list");
        assertOut("[console] There are no active bounties.");
        restart("bounty.enabled", false);
        run("/pelrerel bounty list");
        assertOut("[console] The bounty system is disabled.");
    }
}
