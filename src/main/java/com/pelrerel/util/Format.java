package com.pelrerel.util;

import java.util.Locale;

import org.bukkit.Material;

public final class Format {

    private Format() {
    }

    /**
     * The material's name as players read it: each underscore becomes a space and each word is
     * capitalised, so ENDER_PEARL gives "Ender Pearl".
     */
    public static String niceName(Material material) {
        StringBuilder name = new StringBuilder();
        for (String word : material.name().toLowerCase(Locale.ROOT).split("_")) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
