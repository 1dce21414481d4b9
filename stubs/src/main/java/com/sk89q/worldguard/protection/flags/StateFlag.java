// Stand-in for WorldGuard's StateFlag (not the real API).
package com.sk89q.worldguard.protection.flags;

public record StateFlag(String name) {
}
