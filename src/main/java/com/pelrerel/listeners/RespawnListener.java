/*
 * On respawn, while spawn protection is enabled, protects the player for the configured duration
 * and tells them how long it lasts. A callback passed to the manager messages them when the
 * protection ends.
 */
package com.pelrerel.listeners;

import com.pelrerel.PelreRel;
import com.pelrerel.util.PelreRelConfig;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class RespawnListener implements Listener {

    private final PelreRel plugin;

    public RespawnListener(PelreRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        PelreRelConfig cfg = plugin.getPelreRelConfig();
        if (!cfg.isSpawnProtectionEnabled()) {
            return;
        }

        Player player = event.getPlayer();
        long durationMillis = cfg.getSpawnProtectionMillis();

        plugin.getSpawnProtectionManager().protect(player, durationMillis, () -> {
            // The player is looked up again by UUID because they may have gone offline before the
            // protection ends. getPlayer gives null in that case, and no message is sent.
            Player online = Bukkit.getPlayer(player.getUniqueId());
            if (online != null) {
                online.sendMessage(cfg.formatRaw("spawn-protection-ended"));
            }
        });

        // Integer division truncates, so 10999 ms shows as "10".
        player.sendMessage(cfg.formatCustom("spawn-protection-granted",
            "time", String.valueOf(durationMillis / 1000)));
    }
}
