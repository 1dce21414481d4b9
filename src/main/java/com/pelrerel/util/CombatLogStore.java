/*
 * Tracks which players are pending after logging out, as a set of UUIDs backed by combatlog.yml.
 * Loading reads only the top-level UUID keys. The name and logged-at values that markPending
 * writes are stored for the file but never read back here. Each mark or clear rewrites the file at
 * once, and a failed write is only logged.
 */
package com.pelrerel.util;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class CombatLogStore {

    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration data;

    private final Set<UUID> pending = new HashSet<>();

    public CombatLogStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "combatlog.yml");
        this.data = YamlConfiguration.loadConfiguration(file);

        // Keys that do not parse as UUIDs are ignored rather than failing the load.
        for (String key : data.getKeys(false)) {
            try {
                pending.add(UUID.fromString(key));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    public boolean isPending(UUID uuid) {
        return pending.contains(uuid);
    }

    public void markPending(UUID uuid, String playerName) {
        pending.add(uuid);
        data.set(uuid.toString() + ".name", playerName);
        // The timestamp is epoch milliseconds taken when the player is marked.
        data.set(uuid.toString() + ".logged-at", System.currentTimeMillis());
        save();
    }

    public void clearPending(UUID uuid) {
        pending.remove(uuid);
        // Nulling the section removes the player's whole entry from the file.
        data.set(uuid.toString(), null);
        save();
    }

    private void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save combatlog.yml: " + e.getMessage());
        }
    }
}
