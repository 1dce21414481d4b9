/*
 * Handles the /pelrerel admin command and its tab completion, routing the first argument to a
 * status readout, config reload, a hit-blocking simulation, the bounty board or a kills
 * leaderboard. Each branch checks its own permission through require before doing work, except
 * bounty, which checks per action inside its handler. Shared state is not kept here: every call
 * fetches the config, combat tracker, bounty store and stats store fresh from the plugin, so a
 * reload is seen on the next command. The simulation drives the same CombatTracker and
 * StaffAlertTracker that live combat uses, so simulated hits occupy real slots for the victim.
 */
package com.pelrerel.commands;

import com.pelrerel.PelreRel;
import com.pelrerel.util.CombatStatsStore;
import com.pelrerel.util.CombatTracker;
import com.pelrerel.util.PelreRelConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PelreRelCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for tab completion; onCommand matches subcommand names on its own, so a new
     * subcommand must be added both here and in the switch.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "status", "simulate", "bounty", "top");
    private static final List<String> BOUNTY_SUBCOMMANDS = List.of("set", "list", "clear");

    private final PelreRel plugin;

    public PelreRelCommand(PelreRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        if (args.length == 0) {
            if (!require(sender, "pelrerel.admin")) {
                return true;
            }
            sendStatus(sender);
            return true;
        }

        // Matching is case-insensitive, so "RELOAD" and "reload" take the same branch.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                if (!require(sender, "pelrerel.admin")) {
                    return true;
                }
                try {
                    plugin.getPelreRelConfig().reload();
                    sender.sendMessage(plugin.getPelreRelConfig().formatRaw("reload-success"));
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to reload config.yml: " + e.getMessage());
                    sender.sendMessage(Component.text("Failed to reload config.yml: " + e.getMessage(), NamedTextColor.RED));
                }
            }
            case "status" -> {
                if (!require(sender, "pelrerel.admin")) {
                    return true;
                }
                if (args.length >= 2) {
                    sendPlayerStatus(sender, args[1]);
                } else {
                    sendStatus(sender);
                }
            }
            case "simulate" -> {
                if (!require(sender, "pelrerel.admin")) {
                    return true;
                }
                simulate(sender, args);
            }
            // No permission check here because bounty() checks per action; as a result, a sender
            // without any bounty permission still sees the usage or "disabled" message.
            case "bounty" -> bounty(sender, args);
            case "top" -> {
                if (!require(sender, "pelrerel.stats")) {
                    return true;
                }
                top(sender);
            }
            // Any unknown first argument falls back to the general status readout under the admin
            // permission rather than reporting an error.
            default -> {
                if (!require(sender, "pelrerel.admin")) {
                    return true;
                }
                sendStatus(sender);
            }
        }
        return true;
    }

    /**
     * Returns true when the sender holds the permission; otherwise it sends the configured
     * no-permission message and returns false, so callers only need to return.
     */
    private boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage(plugin.getPelreRelConfig().formatRaw("no-permission"));
        return false;
    }

    private void sendStatus(CommandSender sender) {
        PelreRelConfig cfg = plugin.getPelreRelConfig();
        sender.sendMessage(cfg.formatRaw("status-header"));
        sender.sendMessage(Component.text("  max-attackers: ", NamedTextColor.GRAY)
                .append(Component.text(cfg.getMaxAttackers(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("  combat-window-seconds: ", NamedTextColor.GRAY)
                .append(Component.text(cfg.getCombatWindowSeconds(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("  cancel-blocked-damage: ", NamedTextColor.GRAY)
                .append(Component.text(cfg.isCancelBlockedDamage(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("  disabled-worlds: ", NamedTextColor.GRAY)
                .append(Component.text(String.join(", ", cfg.getDisabledWorldsList()), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("  item-restrictions enabled: ", NamedTextColor.GRAY)
                .append(Component.text(cfg.isItemRestrictionsEnabled(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("  old-pvp enabled: ", NamedTextColor.GRAY)
                .append(Component.text(cfg.isOldPvpEnabled(), NamedTextColor.WHITE)));
        // When knockback is disabled, 1.0 is shown as the effective multiplier instead of the
        // configured value.
        sender.sendMessage(Component.text("  knockback multiplier: ", NamedTextColor.GRAY)
                .append(Component.text(
                        cfg.isKnockbackEnabled() ? cfg.getKnockbackMultiplier() : 1.0, NamedTextColor.WHITE)));
        // Integer division truncates, e.g. 15500 ms shows as "15s".
        sender.sendMessage(Component.text("  spawn-protection: ", NamedTextColor.GRAY)
                .append(Component.text(
                        cfg.isSpawnProtectionEnabled() ? (cfg.getSpawnProtectionMillis() / 1000L) + "s" : "disabled",
                        NamedTextColor.WHITE)));
    }

    private void sendPlayerStatus(CommandSender sender, String playerName) {
        // Only online players are found, so an offline name always gets the not-found message.
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            sender.sendMessage(Component.text("Player not found or offline: " + playerName, NamedTextColor.RED));
            return;
        }
        PelreRelConfig cfg = plugin.getPelreRelConfig();
        // The count covers attackers whose hits are still inside the combat window, shown against
        // the configured cap, e.g. "2 / 3".
        int active = plugin.getCombatTracker().activeAttackerCount(target.getUniqueId(), cfg.getCombatWindowMillis());
        sender.sendMessage(Component.text(target.getName() + " currently has ", NamedTextColor.GRAY)
                .append(Component.text(active, NamedTextColor.WHITE))
                .append(Component.text(" / " + cfg.getMaxAttackers() + " active attacker slots used.", NamedTextColor.GRAY)));
    }

    private void simulate(CommandSender sender, String[] args) {
        // /pelrerel simulate <victim> [extraBlockedHits]
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /pelrerel simulate <victim> [extraBlockedHits]", NamedTextColor.RED));
            return;
        }
        Player victim = Bukkit.getPlayerExact(args[1]);
        if (victim == null) {
            sender.sendMessage(Component.text("Player not found or offline: " + args[1], NamedTextColor.RED));
            return;
        }

        PelreRelConfig cfg = plugin.getPelreRelConfig();
        // The default number of extra hits equals the staff alert threshold, so a run with no
        // third argument is long enough to fire one staff alert.
        int extraBlockedHits = cfg.getStaffAlertThreshold();
        if (args.length >= 3) {
            try {
                // An unparsable count keeps the default; zero or negative values are raised to 1,
                // e.g. "-5" becomes 1.
                extraBlockedHits = Math.max(1, Integer.parseInt(args[2]));
            } catch (NumberFormatException ignored) {
            }
        }

        CombatTracker tracker = plugin.getCombatTracker();
        int max = cfg.getMaxAttackers();
        long window = cfg.getCombatWindowMillis();
        UUID victimId = victim.getUniqueId();

        // Fill up the victim's attacker slots with fake attackers first.
        int filled = 0;
        // Each filler attacker is a fresh random UUID, and filled counts only the hits registerHit
        // accepted, so it can fall short of max if some are refused.
        for (int i = 0; i < max; i++) {
            if (tracker.registerHit(victimId, UUID.randomUUID(), max, window)) {
                filled++;
            }
        }

        // Now fire fake extra hits from a single *new* attacker - every one
        // of these should be blocked, reproducing the spam-click scenario.
        UUID blockedAttacker = UUID.randomUUID();
        int blockedCount = 0;
        for (int i = 0; i < extraBlockedHits; i++) {
            boolean allowed = tracker.registerHit(victimId, blockedAttacker, max, window);
            // Only refused hits produce the side effects below; an allowed hit is neither counted
            // nor shown to the victim.
            if (!allowed) {
                blockedCount++;

                if (cfg.isBossBarEnabled()) {
                    // The boss bar is given the live attacker count and the cap, so after filling
                    // it typically reads max of max.
                    int activeCount = tracker.activeAttackerCount(victimId, window);
                    plugin.getBossBarManager().showProtection(victim, activeCount,
                            max, cfg.getBossBarDurationSeconds(), cfg.getBossBarText(),
                            cfg.getBossBarColor(), cfg.getBossBarOverlay());
                }

                if (cfg.isNotifyVictim()) {
                    // "SimulatedAttacker" stands in for the attacker name because the random UUID
                    // has no player behind it.
                    victim.sendMessage(cfg.formatMessage("victim-protected", victim.getName(), "SimulatedAttacker"));
                }

                if (cfg.isStaffAlertEnabled()) {
                    // Each blocked hit is recorded; the alert goes out only on the hits where the
                    // tracker reports the threshold was crossed.
                    boolean triggered = plugin.getStaffAlertTracker().recordAndCheckThreshold(
                            blockedAttacker, victimId,
                            cfg.getStaffAlertThreshold(), cfg.getStaffAlertWindowMillis());
                    if (triggered) {
                        Component alert = cfg.formatMessage("staff-alert-spam", victim.getName(), "SimulatedAttacker");
                        for (Player staff : Bukkit.getOnlinePlayers()) {
                            if (staff.hasPermission(cfg.getStaffAlertPermission())) {
                                staff.sendMessage(alert);
                            }
                        }
                    }
                }
            }
        }

        // Reports the three counts so staff can compare the blocked number with the requested
        // number of extra hits.
        sender.sendMessage(Component.text("Simulated " + filled + " filler attacker(s) filling the slots, "
                + "then " + extraBlockedHits + " extra hit(s) on " + victim.getName()
                + " -> " + blockedCount + " were blocked.", NamedTextColor.YELLOW));
    }

    private void bounty(CommandSender sender, String[] args) {
        // /pelrerel bounty <set|list|clear> ...
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /pelrerel bounty <set|list|clear>", NamedTextColor.RED));
            return;
        }
        PelreRelConfig cfg = plugin.getPelreRelConfig();
        // The enable check comes before the per-action permission checks, so a disabled system
        // answers every action the same way.
        if (!cfg.isBountyEnabled()) {
            sender.sendMessage(Component.text("The bounty system is disabled.", NamedTextColor.RED));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "set" -> {
                if (!require(sender, "pelrerel.bounty")) {
                    return;
                }
                if (args.length < 4) {
                    sender.sendMessage(Component.text("Usage: /pelrerel bounty set <player> <amount>", NamedTextColor.RED));
                    return;
                }
                @SuppressWarnings("deprecation")
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                double amount;
                try {
                    amount = Double.parseDouble(args[3]);
                } catch (NumberFormatException e) {
                    sender.sendMessage(Component.text("Invalid amount: " + args[3], NamedTextColor.RED));
                    return;
                }
                // Double.parseDouble accepts "NaN" and "Infinity", which this check rejects before
                // any comparison or charge.
                if (!Double.isFinite(amount)) {
                    sender.sendMessage(Component.text("Invalid amount: " + args[3], NamedTextColor.RED));
                    return;
                }
                // Amounts below the configured minimum are refused before the sender is charged.
                if (amount < cfg.getBountyMinAmount()) {
                    sender.sendMessage(Component.text("Minimum bounty amount is " + cfg.getBountyMinAmount(),
                            NamedTextColor.RED));
                    return;
                }

                // Charge the sender by dispatching the configured charge
                // command from the console; a charge that fails places no bounty.
                String chargeCommand = cfg.getBountyChargeCommand();
                // A null or blank charge command skips charging entirely, and the bounty is placed
                // for free.
                if (chargeCommand != null && !chargeCommand.isBlank()) {
                    // Placeholders are filled by plain text replacement, e.g. a template "eco take
                    // %player% %amount%" with sender Alex and amount 50 becomes "eco take Alex
                    // 50.0".
                    String dispatched = chargeCommand
                            .replace("%player%", sender.getName())
                            .replace("%amount%", String.valueOf(amount));
                    // The command runs as the console; a false return stops the branch before the
                    // store is touched, so the bounty is only added after the dispatch reports
                    // success.
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), dispatched)) {
                        sender.sendMessage(Component.text("Could not charge " + amount + " for this bounty.",
                                NamedTextColor.RED));
                        return;
                    }
                }

                // addBounty returns the running total for the target, which the announcement shows
                // next to the amount just added.
                double newTotal = plugin.getBountyStore().addBounty(target.getUniqueId(),
                        target.getName(), amount);
                Component announcement = cfg.formatCustom("bounty-set",
                        "player", sender.getName(),
                        "victim", target.getName() != null ? target.getName() : args[2],
                        "amount", String.valueOf(amount),
                        "total", String.valueOf(newTotal));
                Bukkit.broadcast(announcement);
            }
            case "list" -> {
                if (!require(sender, "pelrerel.bounty")) {
                    return;
                }
                Map<UUID, Double> bounties = plugin.getBountyStore().getAllBounties();
                if (bounties.isEmpty()) {
                    sender.sendMessage(Component.text("There are no active bounties.", NamedTextColor.GRAY));
                    return;
                }
                sender.sendMessage(Component.text("Active bounties:", NamedTextColor.YELLOW));
                // Entries are sorted by amount, highest first, by comparing b against a.
                bounties.entrySet().stream()
                        .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                        .forEach(entry -> sender.sendMessage(Component.text(
                                "  " + plugin.getBountyStore().getName(entry.getKey()) + ": " + entry.getValue(),
                                NamedTextColor.GRAY)));
            }
            case "clear" -> {
                if (!require(sender, "pelrerel.admin")) {
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /pelrerel bounty clear <player>", NamedTextColor.RED));
                    return;
                }
                @SuppressWarnings("deprecation")
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                // The amount removed is echoed back; the typed name is shown, not a resolved one.
                double removed = plugin.getBountyStore().clearBounty(target.getUniqueId());
                sender.sendMessage(Component.text("Cleared a bounty of " + removed + " on " + args[2], NamedTextColor.YELLOW));
            }
            default -> sender.sendMessage(Component.text("Usage: /pelrerel bounty <set|list|clear>", NamedTextColor.RED));
        }
    }

    private void top(CommandSender sender) {
        CombatStatsStore stats = plugin.getCombatStatsStore();
        // Asks for at most ten players; an empty list means nobody has stats yet.
        List<UUID> topKills = stats.topByKills(10);
        if (topKills.isEmpty()) {
            sender.sendMessage(Component.text("No combat stats recorded yet.", NamedTextColor.GRAY));
            return;
        }
        sender.sendMessage(Component.text("Top kills:", NamedTextColor.YELLOW));
        int rank = 1;
        for (UUID uuid : topKills) {
            sender.sendMessage(Component.text(
                    "  #" + rank + " " + stats.getName(uuid)
                            + " - " + stats.getKills(uuid) + " kills, "
                            + stats.getDeaths(uuid) + " deaths, "
                            + String.format("%.2f", stats.getKdr(uuid)) + " KDR",
                    NamedTextColor.GRAY));
            rank++;
        }
    }

    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        // Both the typed prefix and the candidates are compared in lower case, so "ST" suggests
        // "status".
        if (args.length == 1) {
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("status") || args[0].equalsIgnoreCase("simulate"))) {
            String partial = args[1].toLowerCase();
            // Suggests online player names for the commands that take a victim or target name.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("bounty")) {
            return BOUNTY_SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("bounty")
                && (args[1].equalsIgnoreCase("set") || args[1].equalsIgnoreCase("clear"))) {
            String partial = args[2].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        // An empty list, unlike null, stops Bukkit from falling back to suggesting online player
        // names.
        return new ArrayList<>();
    }
}
