// Stand-in for WorldGuard's RegionQuery (not the real API): the only flag is pvp; a region that
// denies it wins over one that allows it, and where no region stands it is allowed.
package com.sk89q.worldguard.protection.regions;

import java.util.List;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;

public class RegionQuery {

    private final List<RegionContainer.Cuboid> regions;

    RegionQuery(List<RegionContainer.Cuboid> regions) {
        this.regions = regions;
    }

    public boolean testState(Location location, LocalPlayer player, StateFlag... flags) {
        return regions.stream().noneMatch(region -> region.contains(location) && !region.pvp());
    }
}
