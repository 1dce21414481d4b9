// Stand-in for Bukkit's Trident (not the real API): a thrown trident.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public class Trident extends Projectile {

    public Trident(ProjectileSource shooter) {
        super(shooter);
    }
}
