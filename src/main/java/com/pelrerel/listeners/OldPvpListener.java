/*
 * Holds no logic of its own. Both handlers hand the player straight to the old-PvP manager's
 * applyFor, which decides what is applied.
 */
package com.pelrerel.listeners;

import com.pelrerel.PelreRel;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/** Re-applies the old-PvP settings whenever a player joins or changes world. */
public final class OldPvpListener implements Listener {

    private final PelreRel plugin;

    public OldPvpListener(PelreRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getOldPvpManager().applyFor(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // A world change runs the same call as a join, with the player as the only input.
        plugin.getOldPvpManager().applyFor(event.getPlayer());
    }
}
