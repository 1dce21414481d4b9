/*
 * Drives the plugin by console lines and checks its printed lines for the attacker cap, staff
 * alerts, hits the cap ignores, combat tags, combat logging and blocked commands. Overrides go to
 * start first, because they are written into config.yml before the plugin loads.
 */
package com.pelrerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 8: the attacker cap and what rests on it, combat tags and escape prevention. */
class CombatJobsTest extends ServerTestBase {

    /**
     * Bob, Carl and Dan fill Alice's default cap of three, which leaves Eve as a fourth attacker.
     */
    private void threeAttackersOnAlice() throws Exception {
        run("join Alice", "join Bob", "join Carl", "join Dan", "join Eve",
                "hit Bob Alice", "hit Carl Alice", "hit Dan Alice");
    }

    @Test
    void fourthAttackerIsBlockedUntilTheWindowLapses() throws Exception {
        start("combat-window-seconds", 1);
        threeAttackersOnAlice();
        run("hit Eve Alice");
        assertOut("[hit] Eve -> Alice: cancelled");
        assertOut("[actionbar -> Eve] Alice already has 3 attackers. Wait for a free slot.");
        assertOut("[chat -> Alice] You are protected: Eve's hit was blocked (3 attackers max within 1s).");
        assertOut("[bossbar shown -> Alice] Protected! (3/3 attackers)");

        // 1.1 seconds outlasts the one-second window, so the slots free up; health 16.0 is 20 less
        // the three earlier hits and this one.
        run("wait 1.1", "hit Eve Alice");
        assertOut("[hit] Eve -> Alice: 1.0 damage, knockback (0.4, 0.36, 0.0), health 16.0");
    }

    @Test
    void blockedSpamAlertsStaffOnce() throws Exception {
        // With threshold 2 the second blocked hit alerts and the third starts a new count, so
        // there is one alert, sent only to the op.
        start("staff-alerts.threshold", 2);
        run("join Staff", "op Staff");
        threeAttackersOnAlice();
        run("hit Eve Alice");
        assertNoOut("keeps hitting");
        run("hit Eve Alice", "hit Eve Alice");
        assertEquals(1, count("[chat -> Staff] [PelreRel] Eve keeps hitting the protected Alice."));
        assertNoOut("[chat -> Bob] [PelreRel]");
    }

    @Test
    void playerAtCapCanOnlyHitTheirAttackers() throws Exception {
        start();
        threeAttackersOnAlice();
        // Alice holds three attackers, so she may hit Bob, who is one of them, but not Eve.
        run("hit Alice Eve", "hit Alice Bob");
        assertOut("[hit] Alice -> Eve: cancelled");
        assertOut("[actionbar -> Alice] You are at 3 attackers and can only hit them back, not Eve.");
        assertOut("[hit] Alice -> Bob: 1.0 damage, knockback (0.4, 0.36, 0.0), health 19.0");
    }

    @Test
    void environmentAndBypassesLeaveHitsAlone() throws Exception {
        server.addWorldGuard();
        start("disabled-worlds", List.of("arena"), "max-attackers", 1);
        assertOut("[INFO] [PelreRel] PelreRel enabled - max 1 attacker(s) per victim within 10s. "
                + "WorldGuard hook: active");
        // None of these hits may tag Alice: she stands in the pvp-denying region, then in the
        // disabled world; next Bob is in creative, and last the attacker carries NPC metadata.
        run("join Alice", "join Bob", "join Carl", "join Npc", "meta Npc NPC",
                "region safe world -5 0 -5 5 100 5 deny",
                "hit Bob Alice",
                "move Alice arena 100 64 100", "hit Bob Alice",
                "move Alice world 100 64 100", "gamemode Bob creative", "hit Bob Alice",
                "gamemode Bob survival", "hit Npc Alice");
        assertNoOut("You are in combat");

        run("perm Carl pelrerel.exempt", "hit Bob Carl", "hit Alice Carl");
        assertNoOut("You are in combat");
        // bypass.checks lets this hit tag Alice inside the denied region; the five hits before it
        // all landed as plain damage, so health is 15.0 when Carl, holding bypass.limit, hits past
        // the one-slot cap, and the NPC's hit lands too.
        run("perm Bob pelrerel.bypass.checks", "move Bob world 0 64 0", "move Alice world 0 64 0",
                "hit Bob Alice");
        assertOut("[chat -> Alice] You are in combat for 15s. Do not log out!");
        run("perm Carl pelrerel.bypass.limit", "hit Carl Alice");
        assertOut("[hit] Carl -> Alice: 1.0 damage, knockback (0.4, 0.36, 0.0), health 14.0");
        run("hit Npc Alice");
        assertOut("[hit] Npc -> Alice: 1.0 damage, knockback (0.4, 0.36, 0.0), health 13.0");
    }

    @Test
    void combatTagCountsDownAndEnds() throws Exception {
        start("combat-tag.duration-seconds", 2, "item-restrictions.limited-per-fight.items.GOLDEN_APPLE", 2);
        run("join Alice", "join Bob", "give Alice golden_apple 3", "hit Bob Alice", "hit Bob Alice");
        // Bob's second hit must not repeat the tag message.
        assertEquals(1, count("[chat -> Alice] You are in combat for 2s. Do not log out!"));
        assertEquals(1, count("[chat -> Bob] You are in combat for 2s. Do not log out!"));
        assertOut("[chat -> Alice] You carry 3 Golden Apple, but only 2 may be used this fight.");
        assertOut("[bossbar -> Alice] IN COMBAT » 2s remaining");

        // 3.2 seconds outlasts the two-second tag, and the bar must have shown 1s on the way down.
        run("wait 3.2");
        assertOut("[bossbar -> Alice] IN COMBAT » 1s remaining");
        assertOut("[chat -> Alice] You are no longer in combat.");
        assertOut("[chat -> Bob] You are no longer in combat.");
        assertTrue(countStarting("[bossbar hidden -> Alice] IN COMBAT") > 0);
    }

    @Test
    void combatLoggerIsPunishedOnJoinAfterRestart() throws Exception {
        start();
        // Alice quits while tagged; her id in combatlog.yml must outlive the restart and be
        // removed once she is killed on joining.
        run("join Staff", "op Staff", "join Alice", "join Bob", "hit Bob Alice", "quit Alice");
        assertOut("[chat -> Staff] [PelreRel] Alice logged out in combat.");
        String id = Player.offlineUniqueId("Alice").toString();
        assertTrue(Files.readString(dataFile("combatlog.yml").toPath()).contains(id));

        restart();
        run("join Alice", "wait 0.4");
        assertOut("[death] Alice died");
        assertOut("[chat -> Alice] You logged out in combat and were killed.");
        assertOut("[broadcast] Alice logged out in combat and was killed.");
        assertFalse(Files.readString(dataFile("combatlog.yml").toPath()).contains(id));
    }

    @Test
    void blockedCommandsOnlyRunOutOfCombat() throws Exception {
        start();
        // /spawn passes outside combat; output is then cleared so assertNoOut sees only lines from
        // the tagged run.
        run("join Alice", "join Bob", "as Alice /spawn");
        assertOut("[dispatch Alice] /spawn");
        server.output.clear();

        // The label is matched without regard to case, so /Spawn now is blocked, while /warp is
        // passed on.
        run("hit Bob Alice", "as Alice /Spawn now", "as Alice /warp");
        assertOut("[chat -> Alice] You cannot use that command in combat (14s left).");
        assertNoOut("[dispatch Alice] /Spawn");
        assertOut("[dispatch Alice] /warp");
    }
}
