package com.pelrerel.integration;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import org.bukkit.Location;

/**
 * Asks WorldGuard's regions whether PvP is allowed. Only built when the WorldGuard plugin is
 * present; the constructor touches WorldGuard's classes, so a missing or broken WorldGuard fails
 * here, where PelreRel.tryLoadWorldGuardHook catches it.
 */
public final class WorldGuardHook {

    private final RegionContainer regionContainer;

    public WorldGuardHook() {
        this.regionContainer = WorldGuard.getInstance().getPlatform().getRegionContainer();
    }

    /**
     * The PVP flag's state at the location, with no player: a region that denies PvP gives false,
     * and where no region sets it WorldGuard's default applies.
     */
    public boolean isPvpAllowed(Location location) {
        return regionContainer.createQuery()
                .testState(BukkitAdapter.adapt(location), (LocalPlayer) null, Flags.PVP);
    }
}
