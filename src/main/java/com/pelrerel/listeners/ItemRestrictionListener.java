/*
 * Routes three item-use events, a right-click, eating or drinking, and a totem resurrection, into
 * handleItemUse. There the checks run in this order: blocked in combat, cooldown, per-fight limit.
 * The first check that fails cancels the event and notifies the player. Cooldown and limit usage
 * are recorded only when the use passes every check. The click handler filters out off-hand
 * clicks, non-right-clicks, denied uses, empty hands, and items that the other two events cover.
 */
package com.pelrerel.listeners;

import com.pelrerel.PelreRel;
import com.pelrerel.util.PelreRelConfig;
import com.pelrerel.util.Format;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Enforces every item-restriction rule: "blocked in combat", per-item use cooldowns,
 * and per-item limits per fight, by cancelling the
 * relevant "Player is about to use an item" event.
 */
public final class ItemRestrictionListener implements Listener {

    private final PelreRel plugin;

    public ItemRestrictionListener(PelreRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // The interact event fires separately for each hand. Only the main-hand one is handled, so
        // one click is never checked twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // A click into the air arrives cancelled, though the item in hand is still used; only a
        // denied item use is skipped.
        if (event.useItemInHand() == Event.Result.DENY) {
            return;
        }
        if (event.getItem() == null) {
            return;
        }
        Material type = event.getItem().getType();
        // Food, drinks and totems are used through onConsume and onResurrect, not by the click.
        if (type.isEdible() || type == Material.POTION || type == Material.MILK_BUCKET
            || type == Material.TOTEM_OF_UNDYING) {
            return;
        }
        handleItemUse(event.getPlayer(), type, event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        handleItemUse(event.getPlayer(), event.getItem().getType(), event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onResurrect(EntityResurrectEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        handleItemUse(player, Material.TOTEM_OF_UNDYING, event);
    }

    private void handleItemUse(Player player, Material material, Cancellable event) {
        if (player.hasPermission("pelrerel.bypass.items")) {
            return;
        }
        PelreRelConfig cfg = plugin.getPelreRelConfig();
        if (!cfg.isItemRestrictionsEnabled()) {
            return;
        }

        if (cfg.isBlockedInCombatEnabled()
            && cfg.isBlockedInCombat(material)
            && plugin.getCombatTagManager().isTagged(player.getUniqueId())) {
            event.setCancelled(true);
            // "0" fills the time placeholder for messages that have no time.
            notify(player, cfg, "item-blocked-combat", Format.niceName(material), "0");
            return;
        }

        boolean startsCooldown = false;
        if (cfg.isCooldownsEnabled()) {
            Integer cooldownSeconds = cfg.getCooldownSeconds(material);
            // A null or non-positive value means this material has no cooldown.
            if (cooldownSeconds != null && cooldownSeconds > 0) {
                long remaining = plugin.getItemCooldownManager().getRemainingSeconds(
                    player.getUniqueId(), material, cooldownSeconds);
                if (remaining > 0) {
                    event.setCancelled(true);
                    notify(player, cfg, "item-cooldown", Format.niceName(material), String.valueOf(remaining));
                    return;
                }
                startsCooldown = true;
            }
        }

        if (cfg.isLimitedPerFightEnabled()) {
            Integer limit = cfg.getLimitedPerFightAmount(material);
            if (limit != null && limit > 0) {
                // The limit is checked before recordUse, so a refused use is never counted toward
                // the fight's total.
                if (plugin.getItemUsageLimiter().wouldExceedLimit(player.getUniqueId(), material, limit)) {
                    event.setCancelled(true);
                    notify(player, cfg, "item-limit-reached", Format.niceName(material), "0");
                    return;
                }
                plugin.getItemUsageLimiter().recordUse(player.getUniqueId(), material);
            }
        }

        // The cooldown starts only once the use stands, so a use the limit cancels starts none.
        if (startsCooldown) {
            plugin.getItemCooldownManager().recordUse(player.getUniqueId(), material);
        }
    }

    /**
     * Each restriction message goes to both the action bar and chat.
     */
    private void notify(Player player, PelreRelConfig cfg, String key, String item, String time) {
        Component message = cfg.formatItemMessage(key, item, time);
        player.sendActionBar(message);
        player.sendMessage(message);
    }
}
