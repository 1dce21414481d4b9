/*
 * Scales the final knockback of player-on-player hits by the configured multiplier, only while
 * knockback scaling is enabled.
 */
package com.pelrerel.listeners;

import com.pelrerel.PelreRel;
import com.pelrerel.util.PelreRelConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityKnockbackByEntityEvent;
import org.bukkit.util.Vector;

public final class KnockbackListener implements Listener {

    private final PelreRel plugin;

    public KnockbackListener(PelreRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onKnockback(EntityKnockbackByEntityEvent event) {
        PelreRelConfig cfg = plugin.getPelreRelConfig();
        if (!cfg.isKnockbackEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof Player) || !(event.getSourceEntity() instanceof Player)) {
            return;
        }

        // The vector is cloned before scaling. A multiplier of 0.5 halves the push, and 0 removes
        // it.
        Vector scaled = event.getFinalKnockback().clone().multiply(cfg.getKnockbackMultiplier());
        event.setFinalKnockback(scaled);
    }
}
