package com.pelrerel.listeners;

import com.pelrerel.PelreRel;
import com.pelrerel.util.PelreRelConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Escape prevention: while combat-tagged, a player cannot run the commands listed in
 * escape-prevention.blocked-commands.
 */
public final class CommandBlockListener implements Listener {

    private final PelreRel plugin;

    public CommandBlockListener(PelreRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        PelreRelConfig cfg = plugin.getPelreRelConfig();
        Player player = event.getPlayer();
        if (!cfg.isEscapePreventionEnabled() || !plugin.getCombatTagManager().isTagged(player.getUniqueId())) {
            return;
        }

        // The message is the whole line with its slash, so "/spawn now" gives the label "spawn".
        String label = event.getMessage().split(" ")[0].substring(1);
        if (!cfg.isBlockedCommand(label)) {
            return;
        }

        event.setCancelled(true);
        player.sendMessage(cfg.formatCustom("command-blocked",
            "time", String.valueOf(plugin.getCombatTagManager().remainingSeconds(player.getUniqueId()))));
    }
}
