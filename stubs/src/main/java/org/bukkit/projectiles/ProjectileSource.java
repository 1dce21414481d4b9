// Stand-in for Bukkit's ProjectileSource (not the real API).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
