// Stand-in for Bukkit's Material (not the real API): only the names the plugin and its config.yml use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, CHORUS_FRUIT, ENDER_PEARL, GOLDEN_APPLE, MACE, MILK_BUCKET, POTION, TOTEM_OF_UNDYING, TRIDENT;

    /** Whether it is food, eaten through PlayerItemConsumeEvent. */
    public boolean isEdible() {
        return this == CHORUS_FRUIT || this == GOLDEN_APPLE;
    }

    /** Case-insensitive, takes a "minecraft:" prefix and spaces for underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
