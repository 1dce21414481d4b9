/*
 * Counts kills and deaths per player and keeps each player's last known name, persisted in
 * combat-stats.yml. Both counters live in one two-slot array, with kills at index 0 and deaths at
 * index 1. recordKill and recordDeath create the array on first use, bump one slot and rewrite
 * that player's entry, so the file is saved after every event. Readers treat an unknown player as
 * zero kills and zero deaths. topByKills ranks from memory only.
 */
package com.pelrerel.util;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class CombatStatsStore {

    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration data;

    // uuid -> [kills, deaths]
    private final Map<UUID, int[]> stats = new HashMap<>();
    private final Map<UUID, String> names = new HashMap<>();

    public CombatStatsStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "combat-stats.yml");
        this.data = YamlConfiguration.loadConfiguration(file);

        for (String key : data.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                // Missing kills or deaths values read as 0, so a partial entry still loads.
                int kills = data.getInt(key + ".kills");
                int deaths = data.getInt(key + ".deaths");
                stats.put(uuid, new int[]{kills, deaths});
                names.put(uuid, data.getString(key + ".name", key));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    public void recordKill(UUID uuid, String name) {
        // A new player starts at {0, 0}, so their first kill leaves the array at {1, 0}.
        int[] s = stats.computeIfAbsent(uuid, k -> new int[]{0, 0});
        s[0]++;
        names.put(uuid, name);
        persist(uuid);
    }

    public void recordDeath(UUID uuid, String name) {
        int[] s = stats.computeIfAbsent(uuid, k -> new int[]{0, 0});
        s[1]++;
        names.put(uuid, name);
        persist(uuid);
    }

    public int getKills(UUID uuid) {
        int[] s = stats.get(uuid);
        return s == null ? 0 : s[0];
    }

    public int getDeaths(UUID uuid) {
        int[] s = stats.get(uuid);
        return s == null ? 0 : s[1];
    }

    public double getKdr(UUID uuid) {
        int kills = getKills(uuid);
        int deaths = getDeaths(uuid);
        // With no deaths the KDR is the raw kill count, so 4 kills and 0 deaths give 4.0, while 6
        // kills and 4 deaths give 1.5.
        return deaths == 0 ? kills : (double) kills / deaths;
    }

    public String getName(UUID uuid) {
        return names.getOrDefault(uuid, uuid.toString());
    }

    /**
     * Players are sorted by kills, highest first. Players with equal kills keep the HashMap's
     * iteration order, which is unspecified. A negative limit makes Stream.limit throw
     * IllegalArgumentException.
     */
    public List<UUID> topByKills(int limit) {
        return stats.entrySet().stream()
                .sorted(Comparator.<Map.Entry<UUID, int[]>>comparingInt(e -> e.getValue()[0]).reversed())
                .limit(limit)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * This is only called after computeIfAbsent, so the array for the player is known to exist
     * here.
     */
    private void persist(UUID uuid) {
        int[] s = stats.get(uuid);
        data.set(uuid.toString() + ".kills", s[0]);
        data.set(uuid.toString() + ".deaths", s[1]);
        data.set(uuid.toString() + ".name", names.get(uuid));
        save();
    }

    private void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save combat-stats.yml: " + e.getMessage());
        }
    }
}
