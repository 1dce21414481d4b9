/*
 * Sets a player's base attack speed from the config: the configured old-pvp value when old pvp is
 * on and the player's world is listed, otherwise 4.0.
 */
package com.pelrerel.util;

import com.pelrerel.PelreRel;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

public final class OldPvpManager {

    private static final double VANILLA_ATTACK_SPEED = 4.0;

    private final PelreRel plugin;

    public OldPvpManager(PelreRel plugin) {
        this.plugin = plugin;
    }

    public void applyFor(Player player) {
        PelreRelConfig cfg = plugin.getPelreRelConfig();
        AttributeInstance attr = player.getAttribute(Attribute.ATTACK_SPEED);

        if (attr == null) {
            return;
        }

        // Both branches write the base value, so calling again after a world change or reload puts
        // a player back to 4.0 when old pvp no longer applies.
        boolean shouldBeOld = cfg.isOldPvpEnabled() && cfg.isOldPvpWorld(player.getWorld().getName());
        attr.setBaseValue(shouldBeOld ? cfg.getOldPvpAttackSpeed() : VANILLA_ATTACK_SPEED);
    }
}
