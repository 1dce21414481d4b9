/*
 * Keeps each player's bounty total and last known name in memory, mirrored into bounties.yml in
 * the plugin data folder. The constructor loads the file once, and addBounty and clearBounty
 * change the maps and then rewrite the file straight away, so each change reaches disk as it
 * happens. A failed save is logged as a warning rather than thrown, which leaves the in-memory
 * totals ahead of the file until a later save succeeds.
 */
package com.pelrerel.util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class BountyStore {

    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration data;

    /**
     * A LinkedHashMap keeps insertion order, so getAllBounties iterates in the order players were
     * loaded or first given a bounty.
     */
    private final Map<UUID, Double> bounties = new LinkedHashMap<>();
    private final Map<UUID, String> names = new HashMap<>();

    public BountyStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "bounties.yml");
        this.data = YamlConfiguration.loadConfiguration(file);

        // A key that is not a UUID makes fromString throw and is skipped. A missing amount reads
        // as 0.0, and a missing name falls back to the key text.
        for (String key : data.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                bounties.put(uuid, data.getDouble(key + ".amount"));
                names.put(uuid, data.getString(key + ".name", key));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /** Returns the new total bounty after adding. */
    public double addBounty(UUID uuid, String name, double amount) {
        // merge adds to any existing total, so a bounty of 50 followed by 25 returns 75.
        double newTotal = bounties.merge(uuid, amount, Double::sum);
        names.put(uuid, name);
        persist(uuid);
        return newTotal;
    }

    public double getBounty(UUID uuid) {
        return bounties.getOrDefault(uuid, 0.0);
    }

    /** Removes the bounty and returns the amount that was on it, or 0 if none. */
    public double clearBounty(UUID uuid) {
        Double removed = bounties.remove(uuid);
        names.remove(uuid);
        // Setting the top-level section to null deletes both the amount and the name from the
        // file.
        data.set(uuid.toString(), null);
        save();
        return removed == null ? 0.0 : removed;
    }

    public Map<UUID, Double> getAllBounties() {
        // The result is a read-only view, so it reflects later adds and clears instead of being a
        // snapshot.
        return Collections.unmodifiableMap(bounties);
    }

    public String getName(UUID uuid) {
        return names.getOrDefault(uuid, uuid.toString());
    }

    private void persist(UUID uuid) {
        data.set(uuid.toString() + ".amount", bounties.get(uuid));
        data.set(uuid.toString() + ".name", names.get(uuid));
        save();
    }

    private void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save bounties.yml: " + e.getMessage());
        }
    }
}
