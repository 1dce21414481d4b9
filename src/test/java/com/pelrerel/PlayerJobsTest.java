/*
 * Checks item rules, weapon waits, spawn protection, per-world attack speed, knockback, click-rate
 * alerts and killstreaks, driving actions and the clock with console lines and judging by the
 * lines printed.
 */
package com.pelrerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 9 to 15: item rules, weapon windup, spawn protection, old PvP, knockback, CPS, killstreaks. */
class PlayerJobsTest extends ServerTestBase {

    @Test
    void itemRulesCancelUses() throws Exception {
        start();
        // The pearl's 15-second cooldown starts on the first use, so the second use is cancelled.
        run("join Alice", "join Bob", "give Alice golden_apple 5", "hold Alice ender_pearl",
                "use Alice", "use Alice");
        assertOut("[use] Alice uses ENDER_PEARL");
        assertOut("[chat -> Alice] Ender Pearl is on cooldown for 15s.");
        assertOut("[use] Alice uses ENDER_PEARL: cancelled");

        // Chorus fruit is refused only in combat, which is why Bob hits first.
        run("hit Bob Alice", "hold Alice chorus_fruit", "eat Alice");
        assertOut("[actionbar -> Alice] You cannot use Chorus Fruit in combat.");
        assertOut("[eat] Alice eats CHORUS_FRUIT: cancelled");

        // Two of the three eats go through before the per-fight limit stops the third.
        run("hold Alice golden_apple", "eat Alice", "eat Alice", "eat Alice");
        assertEquals(2, count("[eat] Alice eats GOLDEN_APPLE"));
        assertOut("[chat -> Alice] You have used all your Golden Apple for this fight.");

        // A totem saves Alice from the first 30-damage hit; the second hit kills her although she
        // was given another, because the fight's totem limit is used up.
        run("hold Alice totem_of_undying", "use Alice", "give Alice totem_of_undying", "hit Bob Alice 30", "hit Bob Alice 30");
        assertOut("[resurrect] Alice was saved by a totem");
        assertOut("[chat -> Alice] You have used all your Totem Of Undying for this fight.");
        assertOut("[death] Alice died, killed by Bob");
    }

    @Test
    void listedWeaponsWaitBetweenLandedHits() throws Exception {
        start("item-restrictions.weapon-wait.weapons.TRIDENT", 1.0);
        // The mace's second hit falls within its wait and is cancelled.
        run("join Alice", "join Bob", "hold Bob mace", "hit Bob Alice", "hit Bob Alice");
        assertEquals(1, count("[hit] Bob -> Alice: cancelled"));
        assertTrue(countStarting("[actionbar -> Bob] MACE is winding up: 1.") > 0);

        // The second trident falls within the added one-second wait, which makes two cancels in
        // all, and the arrow lands.
        run("shoot Bob Alice trident", "shoot Bob Alice trident", "shoot Bob Alice arrow");
        assertEquals(2, count("[hit] Bob -> Alice: cancelled"));
        // After 1.6 seconds the wait is over; 16.0 is 20 less the mace hit, one trident, the arrow
        // and this hit.
        run("wait 1.6", "hit Bob Alice");
        assertOut("[hit] Bob -> Alice: 1.0 damage, knockback (0.4, 0.36, 0.0), health 16.0");
    }

    @Test
    void spawnProtectionGuardsUntilForfeitOrEnd() throws Exception {
        start("spawn-protection.duration-seconds", 1);
        run("join Alice", "join Bob", "respawn Alice", "hit Bob Alice");
        assertOut("[chat -> Alice] You are protected for 1s after respawning.");
        assertOut("[hit] Bob -> Alice: cancelled");

        // Attacking Bob makes Alice lose her protection, so his next hit lands.
        run("hit Alice Bob", "hit Bob Alice");
        assertOut("[chat -> Alice] You attacked and lost your spawn protection.");
        assertOut("[hit] Bob -> Alice: 1.0 damage, knockback (0.4, 0.36, 0.0), health 19.0");

        // 1.2 seconds outlasts the new one-second protection.
        run("respawn Alice", "wait 1.2");
        assertOut("[chat -> Alice] Your spawn protection has ended.");
    }

    @Test
    void oldPvpSetsAttackSpeedPerWorld() throws Exception {
        // Alice is already in the old world before start, so the speed must also be set on load;
        // leaving that world restores the default 4.0.
        run("join Alice", "move Alice old 0 64 0");
        start("old-pvp.enabled", true, "old-pvp.worlds", List.of("old"), "old-pvp.attack-speed", 16.0);
        run("info Alice", "move Alice world 0 64 0", "info Alice", "join Bob", "move Bob old 0 64 0", "info Bob");
        assertOut("[info] Alice: health 20.0, world old (0.0, 64.0, 0.0), SURVIVAL, attack speed 16.0");
        assertOut("[info] Alice: health 20.0, world world (0.0, 64.0, 0.0), SURVIVAL, attack speed 4.0");
        assertOut("[info] Bob: health 20.0, world old (0.0, 64.0, 0.0), SURVIVAL, attack speed 16.0");
    }

    @Test
    void knockbackIsScaled() throws Exception {
        start("knockback.enabled", true, "knockback.multiplier", 2.0);
        run("join Alice", "join Bob", "hit Bob Alice");
        // The multiplier of 2 doubles the (0.4, 0.36, 0.0) seen in the other tests.
        assertOut("[hit] Bob -> Alice: 1.0 damage, knockback (0.8, 0.72, 0.0), health 19.0");
    }

    @Test
    void sustainedHighCpsInCombatAlertsStaffOnce() throws Exception {
        start("anti-cheat.cps.threshold", 10, "anti-cheat.cps.sustained-seconds", 1);
        // 30 swings a second exceed the threshold of 10, but no alert may fire while Alice is
        // untagged.
        run("join Staff", "op Staff", "join Alice", "join Bob",
                "swing Alice 15", "wait 0.5", "swing Alice 15", "wait 0.6");
        assertNoOut("clicking");

        run("hit Bob Alice");
        // Two tagged seconds of fast clicking raise one alert, not one per sample.
        for (int i = 0; i < 4; i++) {
            run("swing Alice 15", "wait 0.5");
        }
        assertEquals(1, countStarting("[chat -> Staff] [PelreRel] Alice is clicking at"));
    }

    @Test
    void killstreaksAreToldAndAnnounced() throws Exception {
        start("killstreaks.milestones", List.of(2));
        // kill Carl Bob has Bob kill Carl; only his second kill meets the milestone and is
        // broadcast.
        run("join Alice", "join Bob", "join Carl", "kill Carl Bob", "respawn Carl", "kill Carl Bob");
        assertOut("[chat -> Bob] You killed Carl. Killstreak: 1.");
        assertOut("[broadcast] Bob is on a 2 killstreak!");
        assertEquals(1, countStarting("[broadcast]"));

        run("kill Bob Alice");
        assertOut("[chat -> Bob] You lost your killstreak of 2.");
    }
}
