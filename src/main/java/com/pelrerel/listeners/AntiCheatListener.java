package com.pelrerel.listeners;

import com.pelrerel.PelreRel;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAnimationEvent;

/**
 * Feeds every arm swing to the CPS tracker; PelreRel.sampleCps checks the rate once a second.
 */
public final class AntiCheatListener implements Listener {

    private final PelreRel plugin;

    public AntiCheatListener(PelreRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onSwing(PlayerAnimationEvent event) {
        plugin.getCpsTracker().recordSwing(event.getPlayer().getUniqueId());
    }
}
