// Stand-in for WorldGuard's LocalPlayer (not the real API).
package com.sk89q.worldguard;

public interface LocalPlayer {
}
