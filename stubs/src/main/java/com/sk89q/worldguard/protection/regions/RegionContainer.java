// Stand-in for WorldGuard's RegionContainer (not the real API): holds cuboid regions that allow or
// deny pvp.
package com.sk89q.worldguard.protection.regions;

import java.util.ArrayList;
import java.util.List;

import com.sk89q.worldedit.util.Location;

public class RegionContainer {

    record Cuboid(String world, double[] min, double[] max, boolean pvp) {

        boolean contains(Location at) {
            double[] point = {at.x(), at.y(), at.z()};
            for (int i = 0; i < 3; i++) {
                if (point[i] < min[i] || point[i] > max[i]) {
                    return false;
                }
            }
            return world.equals(at.world());
        }
    }

    private final List<Cuboid> regions = new ArrayList<>();

    public RegionQuery createQuery() {
        return new RegionQuery(List.copyOf(regions));
    }

    /** Stand-in: adds a region from two corners in any order. */
    public void addRegion(String world, double[] a, double[] b, boolean pvp) {
        double[] min = new double[3];
        double[] max = new double[3];
        for (int i = 0; i < 3; i++) {
            min[i] = Math.min(a[i], b[i]);
            max[i] = Math.max(a[i], b[i]);
        }
        regions.add(new Cuboid(world, min, max, pvp));
    }
}
