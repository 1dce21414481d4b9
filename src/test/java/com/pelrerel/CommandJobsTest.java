/*
 * Checks start and stop, bounties, the top list and the admin subcommands through console lines,
 * restarting on the same folder, where saved data must survive. A line led by as runs for that
 * player, and a bare slash line runs from the console.
 */
package com.pelrerel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 16 to 18: start and stop, bounties, combat stats and the admin commands. */
class CommandJobsTest extends ServerTestBase {

    @Test
    void startWritesConfigAndStopHidesBars() throws Exception {
        start();
        assertTrue(dataFile("config.yml").isFile());
        // With no settings, start still writes config.yml and reports the defaults.
        assertOut("[INFO] [PelreRel] PelreRel enabled - max 3 attacker(s) per victim within 10s. "
                + "WorldGuard hook: not present");
        run("join Alice", "join Bob", "hit Bob Alice");
        // Stopping must hide the combat bars of both tagged players.
        server.stop();
        assertTrue(countStarting("[bossbar hidden -> Alice] IN COMBAT") > 0);
        assertTrue(countStarting("[bossbar hidden -> Bob] IN COMBAT") > 0);
    }

    @Test
    void bountiesAreSetListedClearedAndPaid() throws Exception {
        start("bounty.charge-command", "eco take %player% %amount%",
                "bounty.payout-command", "eco give %player% %amount%");
        // Alice gets 130: after 50, 70 and 5 she has 5 left, so the 20 cannot be charged, and
        // Bob's total is 50 plus 5.
        run("join Alice", "join Bob", "join Carl", "/eco give Alice 130",
                "as Alice /pelrerel bounty set Bob 50", "as Alice /pelrerel bounty set Carl 70",
                "as Alice /pelrerel bounty set Bob 5", "as Alice /pelrerel bounty set Bob 20");
        assertOut("[dispatch CONSOLE] /eco take Alice 50.0");
        assertOut("[broadcast] Alice put a bounty of 5.0 on Bob (total 55.0).");
        assertOut("[chat -> Alice] Could not charge 20.0 for this bounty.");

        // The list runs highest first, so Carl's 70 comes before Bob's 55.
        run("as Alice /pelrerel bounty list");
        int carl = server.output.indexOf("[chat -> Alice]   Carl: 70.0");
        assertTrue(carl > 0 && server.output.indexOf("[chat -> Alice]   Bob: 55.0") > carl);

        run("as Alice /pelrerel bounty clear Carl");
        assertOut("[chat -> Alice] You do not have permission.");
        // kill Bob Alice has Alice kill Bob, which pays her his 55; clearing Carl needs a
        // permission Alice lacks.
        run("/pelrerel bounty clear Carl", "kill Bob Alice");
        assertOut("[console] Cleared a bounty of 70.0 on Carl");
        assertOut("[dispatch CONSOLE] /eco give Alice 55.0");
        assertOut("[broadcast] Alice claimed the bounty of 55.0 on Bob.");

        // The console cannot be charged, so only Alice's 5 on Carl is set, and it must survive the
        // restart.
        run("/pelrerel bounty set Carl 5", "as Alice /pelrerel bounty set Carl 5");
        assertOut("[console] Could not charge 5.0 for this bounty.");
        restart();
        run("/pelrerel bounty list");
        assertOut("[console]   Carl: 5.0");
        assertTrue(Files.readString(dataFile("bounties.yml").toPath()).contains("amount: 5.0"));
    }

    @Test
    void topListsKillsDeathsAndKdr() throws Exception {
        start();
        // Alice ends with 2 kills and 1 death, Carl with 1 and 0, and Bob with 0 and 2.
        run("join Alice", "join Bob", "join Carl",
                "kill Bob Alice", "respawn Bob", "kill Bob Alice", "kill Alice Carl");
        restart();
        run("join Bob", "as Bob /pelrerel top");
        // The list is read after a restart, so it comes from combat-stats.yml; zero deaths show
        // the kill count as the KDR, as in Carl's 1.00.
        assertOut("[chat -> Bob]   #1 Alice - 2 kills, 1 deaths, 2.00 KDR");
        assertOut("[chat -> Bob]   #2 Carl - 1 kills, 0 deaths, 1.00 KDR");
        assertOut("[chat -> Bob]   #3 Bob - 0 kills, 2 deaths, 0.00 KDR");
        assertTrue(Files.readString(dataFile("combat-stats.yml").toPath()).contains("kills: 2"));
    }

    @Test
    void adminCommandsAndTabCompletion() throws Exception {
        start();
        run("join Alice", "join Bob", "op Alice", "as Alice /pelrerel");
        assertOut("[chat -> Alice] PelreRel status:");
        assertOut("[chat -> Alice]   max-attackers: 3");

        // Editing the saved file and then reloading must change the cap to 2.
        Files.writeString(dataFile("config.yml").toPath(),
                Files.readString(dataFile("config.yml").toPath()).replace("max-attackers: 3", "max-attackers: 2"));
        run("as Alice /pelrerel reload", "as Alice /pelrerel status");
        assertOut("[chat -> Alice] PelreRel config reloaded.");
        assertOut("[chat -> Alice]   max-attackers: 2");

        run("as Alice /pelrerel simulate Bob 3", "as Alice /pelrerel status Bob");
        // Two fillers take both slots, so all 3 extra hits are blocked.
        assertOut("[chat -> Alice] Simulated 2 filler attacker(s) filling the slots, then 3 extra hit(s) on Bob -> 3 were blocked.");
        assertOut("[chat -> Bob] You are protected: SimulatedAttacker's hit was blocked (2 attackers max within 10s).");
        assertOut("[chat -> Alice] Bob currently has 2 / 2 active attacker slots used.");

        run("as Bob /pelrerel reload");
        assertOut("[chat -> Bob] You do not have permission.");

        // Completion filters by prefix, and an empty argument lists every online player.
        run("tab Bob /pelrerel s", "tab Bob /pelrerel status ", "tab Bob /pelrerel bounty set A");
        assertOut("[tab -> Bob] status, simulate");
        assertOut("[tab -> Bob] Alice, Bob");
        assertOut("[tab -> Bob] Alice");
    }
}
