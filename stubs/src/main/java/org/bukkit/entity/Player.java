// Stand-in for Bukkit's Player (not the real API): an online player of the stand-in Server. What the
// player is sent is printed as one line naming them.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Unlike Bukkit, where Player is an interface, this class is built from a server, a name and a
 * location, and its permission checks and death go through that server.
 */
public class Player extends Entity implements OfflinePlayer, CommandSender, ProjectileSource {

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private final AttributeInstance attackSpeed = new AttributeInstance(4.0);
    private final Set<String> metadata = new HashSet<>();
    private final Map<BossBar, BossBar.Listener> bossBars = new HashMap<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20.0;
    private Player killer;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = offlineUniqueId(name);
        this.location = location;
    }

    /** The offline-mode UUID, so the same name keeps the same UUID across restarts. */
    public static UUID offlineUniqueId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[chat -> " + name + "] " + Server.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[actionbar -> " + name + "] " + Server.plain(message));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.containsKey(bar)) {
            return;
        }
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar changed, Component oldName, Component newName) {
                server.print("[bossbar -> " + name + "] " + Server.plain(newName));
            }
        };
        bar.addListener(listener);
        bossBars.put(bar, listener);
        server.print("[bossbar shown -> " + name + "] " + Server.plain(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bossBars.remove(bar);
        if (listener != null) {
            bar.removeListener(listener);
            server.print("[bossbar hidden -> " + name + "] " + Server.plain(bar.name()));
        }
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location to) {
        this.location = to;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    public boolean hasMetadata(String key) {
        return metadata.contains(key);
    }

    /** Stand-in: marks the player with a metadata key, as Citizens does for its NPCs. */
    public void setMetadata(String key) {
        metadata.add(key);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute except attack speed gives null here, whereas a real player also has
        // others, such as maximum health.
        return attribute == Attribute.ATTACK_SPEED ? attackSpeed : null;
    }

    public boolean isOnline() {
        return server.getPlayer(uniqueId) == this;
    }

    public double getHealth() {
        return health;
    }

    /** Zero or less kills the player, with no killer. */
    public void setHealth(double health) {
        // Bukkit throws IllegalArgumentException for health below zero or above the maximum, but
        // here any value is kept.
        this.health = health;
        if (health <= 0) {
            server.kill(this, null);
        }
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    /** Stand-in: what damage does to health, without the death that follows. */
    public void damage(double amount) {
        health -= amount;
    }
}
