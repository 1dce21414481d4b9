// Stand-in for WorldGuard's Flags (not the real API): the pvp flag only.
package com.sk89q.worldguard.protection.flags;

public final class Flags {

    public static final StateFlag PVP = new StateFlag("pvp");

    private Flags() {
    }
}
