/*
 * Reads the plugin's config file into typed fields, applying defaults, lower bounds and parsed
 * material and enum values, and exposes them through getters; it also builds chat components from
 * message templates. The constructor calls reload, so every field is filled before any getter
 * runs. Each later reload re-reads the file and replaces every field, including the material maps
 * and sets. Durations are read as whole seconds and stored in milliseconds. The message methods
 * all go through format, which reads the template from the loaded config on each call rather than
 * from a cached field.
 */
package com.pelrerel.util;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PelreRelConfig {

    /**
     * Supplies the config file, the logger used for unknown materials, and the loaded config that
     * getDisabledWorldsList and format read directly.
     */
    private final JavaPlugin plugin;

    /**
     * Never below 1 after reload.
     */
    private int maxAttackers;
    /**
     * Stored as whole seconds times 1000, so getCombatWindowSeconds divides back exactly.
     */
    private long combatWindowMillis;
    private boolean cancelBlockedDamage;
    /**
     * Clamped to the range 0.0 to 1.0 on load.
     */
    private double reducedDamageMultiplier;
    private boolean notifyAttacker;
    private boolean notifyVictim;
    private boolean useActionbarForAttacker;
    /**
     * Exact, case-sensitive world names; getDisabledWorldsList reads the same key from the config
     * instead of this set.
     */
    private Set<String> disabledWorlds;
    private boolean restrictProtectedCounterattack;

    private boolean combatTagEnabled;
    private long combatTagDurationMillis;
    private boolean tagAttacker;
    private boolean tagVictim;
    private boolean punishCombatLog;
    private boolean combatTagNotifyStaff;
    private boolean combatTimerBossBarEnabled;
    private String combatTimerBossBarText;
    /**
     * Parsed by name; a missing or unknown name falls back to the default colour.
     */
    private BossBar.Color combatTimerBossBarColor;
    private BossBar.Overlay combatTimerBossBarOverlay;

    private boolean bossBarEnabled;
    private int bossBarDurationSeconds;
    private String bossBarText;
    private BossBar.Color bossBarColor;
    private BossBar.Overlay bossBarOverlay;

    private boolean staffAlertEnabled;
    private int staffAlertThreshold;
    private long staffAlertWindowMillis;
    private String staffAlertPermission;

    private boolean creativeSpectatorCheckEnabled;
    private boolean citizensCheckEnabled;
    private boolean worldGuardCheckEnabled;

    private boolean itemRestrictionsEnabled;

    private boolean cooldownsEnabled;
    /**
     * Only materials named in the config have entries; getCooldownSeconds returns null for the
     * rest.
     */
    private Map<Material, Integer> cooldownSeconds;

    private boolean blockedInCombatEnabled;
    private Set<Material> blockedInCombatItems;

    private boolean limitedPerFightEnabled;
    private Map<Material, Integer> limitedPerFightAmounts;

    private boolean weaponWaitEnabled;
    /**
     * Values are read as doubles, so fractional seconds are kept.
     */
    private Map<Material, Double> weaponWaitSeconds;

    private boolean escapePreventionEnabled;
    /**
     * Stored lowercased, with one leading slash removed.
     */
    private Set<String> blockedCommands;

    private boolean spawnProtectionEnabled;
    /**
     * May be 0, unlike combat window, combat tag, staff alert window and CPS alert cooldown, which
     * are each at least 1000 ms.
     */
    private long spawnProtectionMillis;

    private boolean oldPvpEnabled;
    private Set<String> oldPvpWorlds;
    /**
     * Taken as read, with no bounds; OldPvpManager writes it as the attack speed base value.
     */
    private double oldPvpAttackSpeed;

    private boolean knockbackEnabled;
    /**
     * Taken as read, with no bounds applied.
     */
    private double knockbackMultiplier;

    private boolean cpsCheckEnabled;
    private int cpsThreshold;
    private int cpsSustainedSeconds;
    private long cpsAlertCooldownMillis;

    private boolean killstreaksEnabled;
    /**
     * Kept in the order the config lists them, with no sorting or deduplication.
     */
    private List<Integer> killstreakMilestones;

    private boolean bountyEnabled;
    private double bountyMinAmount;
    private String bountyPayoutCommand;
    private String bountyChargeCommand;

    private boolean statsEnabled;

    public PelreRelConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * plugin.reloadConfig re-reads the file before any value is taken, so edits made since the
     * last load take effect. Each field is replaced as a whole, so anything a caller got earlier,
     * such as a map view, keeps the old contents.
     */
    public void reload() {
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();

        this.maxAttackers = Math.max(1, cfg.getInt("max-attackers", 3));
        // The 1000L factor widens the product to long. A value of 0 or below becomes 1, and thus
        // 1000 ms.
        this.combatWindowMillis = Math.max(1, cfg.getInt("combat-window-seconds", 10)) * 1000L;
        this.cancelBlockedDamage = cfg.getBoolean("cancel-blocked-damage", true);
        // Example: 1.5 is stored as 1.0 and -0.2 as 0.0.
        this.reducedDamageMultiplier = clamp(cfg.getDouble("reduced-damage-multiplier", 0.0), 0.0, 1.0);
        this.notifyAttacker = cfg.getBoolean("notify-attacker", true);
        this.notifyVictim = cfg.getBoolean("notify-victim", true);
        this.useActionbarForAttacker = cfg.getBoolean("use-actionbar-for-attacker", true);
        // Copied into a set for lookups, which drops order and duplicates.
        this.disabledWorlds = new HashSet<>(cfg.getStringList("disabled-worlds"));
        this.restrictProtectedCounterattack = cfg.getBoolean("restrict-protected-counterattack", true);

        this.combatTagEnabled = cfg.getBoolean("combat-tag.enabled", true);
        this.combatTagDurationMillis = Math.max(1, cfg.getInt("combat-tag.duration-seconds", 15)) * 1000L;
        this.tagAttacker = cfg.getBoolean("combat-tag.tag-attacker", true);
        this.tagVictim = cfg.getBoolean("combat-tag.tag-victim", true);
        this.punishCombatLog = cfg.getBoolean("combat-tag.punish-combat-log", true);
        this.combatTagNotifyStaff = cfg.getBoolean("combat-tag.notify-staff", true);
        this.combatTimerBossBarEnabled = cfg.getBoolean("combat-tag.timer-bossbar.enabled", true);
        this.combatTimerBossBarText = cfg.getString("combat-tag.timer-bossbar.text",
                "&e&lIN COMBAT &7» &e%time%s remaining");
        // The string goes through parseEnum, so " yellow " still resolves to YELLOW.
        this.combatTimerBossBarColor = parseEnum(BossBar.Color.class,
                cfg.getString("combat-tag.timer-bossbar.color", "YELLOW"),
                BossBar.Color.YELLOW);
        this.combatTimerBossBarOverlay = parseEnum(BossBar.Overlay.class,
                cfg.getString("combat-tag.timer-bossbar.overlay", "PROGRESS"),
                BossBar.Overlay.PROGRESS);

        this.bossBarEnabled = cfg.getBoolean("boss-bar.enabled", true);
        this.bossBarDurationSeconds = Math.max(1, cfg.getInt("boss-bar.duration-seconds", 4));
        this.bossBarText = cfg.getString("boss-bar.text", "&c&lProtected! &7(%count%/%max% attackers)");
        this.bossBarColor = parseEnum(BossBar.Color.class, cfg.getString("boss-bar.color", "RED"), BossBar.Color.RED);
        this.bossBarOverlay = parseEnum(BossBar.Overlay.class,
                cfg.getString("boss-bar.overlay", "PROGRESS"),
                BossBar.Overlay.PROGRESS);

        this.staffAlertEnabled = cfg.getBoolean("staff-alerts.enabled", true);
        // Threshold is at least 1 and the window is at least 1000 ms.
        this.staffAlertThreshold = Math.max(1, cfg.getInt("staff-alerts.threshold", 5));
        this.staffAlertWindowMillis = Math.max(1, cfg.getInt("staff-alerts.window-seconds", 15)) * 1000L;
        this.staffAlertPermission = cfg.getString("staff-alerts.permission", "pelrerel.notify");

        this.creativeSpectatorCheckEnabled = cfg.getBoolean("environment-checks.creative-or-spectator.enabled", true);
        this.citizensCheckEnabled = cfg.getBoolean("environment-checks.citizens-npc.enabled", true);
        this.worldGuardCheckEnabled = cfg.getBoolean("environment-checks.worldguard.enabled", true);

        this.itemRestrictionsEnabled = cfg.getBoolean("item-restrictions.enabled", true);

        this.cooldownsEnabled = cfg.getBoolean("item-restrictions.cooldowns.enabled", true);
        // A missing section yields an empty map, so no material gets a cooldown.
        this.cooldownSeconds = parseMaterialIntMap(cfg.getConfigurationSection("item-restrictions.cooldowns.items"));

        this.blockedInCombatEnabled = cfg.getBoolean("item-restrictions.blocked-in-combat.enabled", true);
        this.blockedInCombatItems = parseMaterialSet(cfg.getStringList("item-restrictions.blocked-in-combat.items"));

        this.limitedPerFightEnabled = cfg.getBoolean("item-restrictions.limited-per-fight.enabled", true);
        this.limitedPerFightAmounts = parseMaterialIntMap(
                cfg.getConfigurationSection("item-restrictions.limited-per-fight.items"));

        this.weaponWaitEnabled = cfg.getBoolean("item-restrictions.weapon-wait.enabled", true);
        this.weaponWaitSeconds = parseMaterialDoubleMap(
                cfg.getConfigurationSection("item-restrictions.weapon-wait.weapons"));

        this.escapePreventionEnabled = cfg.getBoolean("escape-prevention.enabled", true);
        this.blockedCommands = new HashSet<>();
        for (String c : cfg.getStringList("escape-prevention.blocked-commands")) {
            // Example: "/Spawn" becomes "spawn". Only the first slash goes, so "//home" becomes
            // "/home".
            this.blockedCommands.add(c.toLowerCase().replaceFirst("^/", ""));
        }

        this.spawnProtectionEnabled = cfg.getBoolean("spawn-protection.enabled", true);
        // A negative value is raised to 0, and 0 stays 0 ms.
        this.spawnProtectionMillis = Math.max(0, cfg.getInt("spawn-protection.duration-seconds", 10)) * 1000L;

        this.oldPvpEnabled = cfg.getBoolean("old-pvp.enabled", false);
        this.oldPvpWorlds = new HashSet<>(cfg.getStringList("old-pvp.worlds"));
        this.oldPvpAttackSpeed = cfg.getDouble("old-pvp.attack-speed", 1024.0);

        this.knockbackEnabled = cfg.getBoolean("knockback.enabled", false);
        this.knockbackMultiplier = cfg.getDouble("knockback.multiplier", 1.0);

        this.cpsCheckEnabled = cfg.getBoolean("anti-cheat.cps.enabled", true);
        // Threshold, sustained count and alert cooldown are each raised to at least 1, so the
        // cooldown is never below 1000 ms.
        this.cpsThreshold = Math.max(1, cfg.getInt("anti-cheat.cps.threshold", 20));
        this.cpsSustainedSeconds = Math.max(1, cfg.getInt("anti-cheat.cps.sustained-seconds", 3));
        this.cpsAlertCooldownMillis = Math.max(1,
                cfg.getInt("anti-cheat.cps.alert-cooldown-seconds", 30)) * 1000L;

        this.killstreaksEnabled = cfg.getBoolean("killstreaks.enabled", true);
        // getIntegerList gives an empty list when the key is missing, so there are then no
        // milestones.
        this.killstreakMilestones = cfg.getIntegerList("killstreaks.milestones");

        this.bountyEnabled = cfg.getBoolean("bounty.enabled", true);
        this.bountyMinAmount = cfg.getDouble("bounty.min-amount", 1.0);
        this.bountyPayoutCommand = cfg.getString("bounty.payout-command", "");
        this.bountyChargeCommand = cfg.getString("bounty.charge-command", "");

        this.statsEnabled = cfg.getBoolean("combat-stats.enabled", true);
    }

    /**
     * Reads only the section's direct keys and resolves each with Material.matchMaterial. A key
     * matching no material is logged and skipped, and a non-numeric value is read by getInt as 0.
     * The EnumMap keeps entries in enum order, and a later key resolving to the same material
     * overwrites the earlier one.
     */
    private Map<Material, Integer> parseMaterialIntMap(ConfigurationSection section) {
        Map<Material, Integer> map = new EnumMap<>(Material.class);
        if (section == null) {
            return map;
        }

        for (String key : section.getKeys(false)) {
            Material mat = Material.matchMaterial(key);
            if (mat == null) {
                plugin.getLogger().warning("Unknown material in config: " + key);
                continue;
            }

            map.put(mat, section.getInt(key));
        }
        return map;
    }

    /**
     * Same resolution and skipping as parseMaterialIntMap, but getDouble keeps the fractional part
     * of each value.
     */
    private Map<Material, Double> parseMaterialDoubleMap(ConfigurationSection section) {
        Map<Material, Double> map = new EnumMap<>(Material.class);
        if (section == null) {
            return map;
        }

        for (String key : section.getKeys(false)) {
            Material mat = Material.matchMaterial(key);
            if (mat == null) {
                plugin.getLogger().warning("Unknown material in config: " + key);
                continue;
            }

            map.put(mat, section.getDouble(key));
        }
        return map;
    }

    /**
     * Duplicate names collapse into one entry; unknown names are logged and skipped, so the set
     * holds only resolved materials.
     */
    private Set<Material> parseMaterialSet(List<String> names) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : names) {
            Material mat = Material.matchMaterial(name);
            if (mat == null) {
                plugin.getLogger().warning("Unknown material in config: " + name);
                continue;
            }

            set.add(mat);
        }
        return set;
    }

    /**
     * Trims and uppercases before Enum.valueOf. A null value, or a name matching no constant,
     * gives the fallback instead of throwing.
     */
    private static <T extends Enum<T>> T parseEnum(Class<T> type, String value, T fallback) {
        if (value == null) {
            return fallback;
        }

        try {
            return Enum.valueOf(type, value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Math.min caps at max first, then Math.max lifts to min; with min 0 and max 1, 1.5 gives 1.0.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public int getMaxAttackers() {
        return maxAttackers;
    }

    public long getCombatWindowMillis() {
        return combatWindowMillis;
    }

    /**
     * Exact division, since the stored value is an int of whole seconds times 1000, so the int
     * cast loses nothing.
     */
    public int getCombatWindowSeconds() {
        return (int) (combatWindowMillis / 1000L);
    }

    public boolean isCancelBlockedDamage() {
        return cancelBlockedDamage;
    }

    public double getReducedDamageMultiplier() {
        return reducedDamageMultiplier;
    }

    public boolean isNotifyAttacker() {
        return notifyAttacker;
    }

    public boolean isNotifyVictim() {
        return notifyVictim;
    }

    public boolean useActionbarForAttacker() {
        return useActionbarForAttacker;
    }

    /**
     * Exact match against the name set cached at the last reload.
     */
    public boolean isWorldDisabled(String worldName) {
        return disabledWorlds.contains(worldName);
    }

    /**
     * Reads the list from the loaded config on each call, with order and duplicates as written,
     * instead of using the cached set.
     */
    public List<String> getDisabledWorldsList() {
        return plugin.getConfig().getStringList("disabled-worlds");
    }

    public boolean isRestrictProtectedCounterattack() {
        return restrictProtectedCounterattack;
    }

    public boolean isCombatTagEnabled() {
        return combatTagEnabled;
    }

    public long getCombatTagDurationMillis() {
        return combatTagDurationMillis;
    }

    public boolean isTagAttacker() {
        return tagAttacker;
    }

    public boolean isTagVictim() {
        return tagVictim;
    }

    public boolean isPunishCombatLog() {
        return punishCombatLog;
    }

    public boolean isCombatTagNotifyStaff() {
        return combatTagNotifyStaff;
    }

    public boolean isCombatTimerBossBarEnabled() {
        return combatTimerBossBarEnabled;
    }

    public String getCombatTimerBossBarText() {
        return combatTimerBossBarText;
    }

    public BossBar.Color getCombatTimerBossBarColor() {
        return combatTimerBossBarColor;
    }

    public BossBar.Overlay getCombatTimerBossBarOverlay() {
        return combatTimerBossBarOverlay;
    }

    public boolean isBossBarEnabled() {
        return bossBarEnabled;
    }

    public int getBossBarDurationSeconds() {
        return bossBarDurationSeconds;
    }

    public String getBossBarText() {
        return bossBarText;
    }

    public BossBar.Color getBossBarColor() {
        return bossBarColor;
    }

    public BossBar.Overlay getBossBarOverlay() {
        return bossBarOverlay;
    }

    public boolean isStaffAlertEnabled() {
        return staffAlertEnabled;
    }

    public int getStaffAlertThreshold() {
        return staffAlertThreshold;
    }

    public long getStaffAlertWindowMillis() {
        return staffAlertWindowMillis;
    }

    public String getStaffAlertPermission() {
        return staffAlertPermission;
    }

    public boolean isCreativeSpectatorCheckEnabled() {
        return creativeSpectatorCheckEnabled;
    }

    public boolean isCitizensCheckEnabled() {
        return citizensCheckEnabled;
    }

    public boolean isWorldGuardCheckEnabled() {
        return worldGuardCheckEnabled;
    }

    public boolean isItemRestrictionsEnabled() {
        return itemRestrictionsEnabled;
    }

    public boolean isCooldownsEnabled() {
        return cooldownsEnabled;
    }

    /**
     * Returns null rather than 0 for a material without a configured cooldown, so callers have to
     * tell the two apart.
     */
    public Integer getCooldownSeconds(Material mat) {
        return cooldownSeconds.get(mat);
    }

    public boolean isBlockedInCombatEnabled() {
        return blockedInCombatEnabled;
    }

    public boolean isBlockedInCombat(Material mat) {
        return blockedInCombatItems.contains(mat);
    }

    public boolean isLimitedPerFightEnabled() {
        return limitedPerFightEnabled;
    }

    /**
     * Null when the material has no configured limit.
     */
    public Integer getLimitedPerFightAmount(Material mat) {
        return limitedPerFightAmounts.get(mat);
    }

    /**
     * Read-only view of the map built at the last reload. A later reload installs a new map, so a
     * view taken earlier keeps showing the old entries.
     */
    public Map<Material, Integer> getLimitedPerFightAmounts() {
        return Collections.unmodifiableMap(limitedPerFightAmounts);
    }

    public boolean isWeaponWaitEnabled() {
        return weaponWaitEnabled;
    }

    /**
     * Null for materials without a configured wait.
     */
    public Double getWeaponWaitSeconds(Material mat) {
        return weaponWaitSeconds.get(mat);
    }

    public boolean isEscapePreventionEnabled() {
        return escapePreventionEnabled;
    }

    /**
     * Lowercases the label but removes no slash, so "Home" matches an entry configured as "/home",
     * while "/home" does not.
     */
    public boolean isBlockedCommand(String commandLabel) {
        return blockedCommands.contains(commandLabel.toLowerCase());
    }

    public boolean isSpawnProtectionEnabled() {
        return spawnProtectionEnabled;
    }

    public long getSpawnProtectionMillis() {
        return spawnProtectionMillis;
    }

    public boolean isOldPvpEnabled() {
        return oldPvpEnabled;
    }

    /**
     * Exact, case-sensitive match against the world names cached at reload.
     */
    public boolean isOldPvpWorld(String worldName) {
        return oldPvpWorlds.contains(worldName);
    }

    public double getOldPvpAttackSpeed() {
        return oldPvpAttackSpeed;
    }

    public boolean isKnockbackEnabled() {
        return knockbackEnabled;
    }

    public double getKnockbackMultiplier() {
        return knockbackMultiplier;
    }

    public boolean isCpsCheckEnabled() {
        return cpsCheckEnabled;
    }

    public int getCpsThreshold() {
        return cpsThreshold;
    }

    public int getCpsSustainedSeconds() {
        return cpsSustainedSeconds;
    }

    public long getCpsAlertCooldownMillis() {
        return cpsAlertCooldownMillis;
    }

    public boolean isKillstreaksEnabled() {
        return killstreaksEnabled;
    }

    /**
     * Returns the list held in the field as read at the last reload.
     */
    public List<Integer> getKillstreakMilestones() {
        return killstreakMilestones;
    }

    public boolean isBountyEnabled() {
        return bountyEnabled;
    }

    public double getBountyMinAmount() {
        return bountyMinAmount;
    }

    public String getBountyPayoutCommand() {
        return bountyPayoutCommand;
    }

    public String getBountyChargeCommand() {
        return bountyChargeCommand;
    }

    public boolean isStatsEnabled() {
        return statsEnabled;
    }

    /**
     * Public entry point to format for any message key with placeholder pairs chosen by the
     * caller.
     */
    public Component formatCustom(String key, String... placeholders) {
        return format(key, placeholders);
    }

    /**
     * Reads messages.<key> from the loaded config, with an empty string as fallback, so an unknown
     * key gives an empty component. %max% and %window% are filled first from the cached values,
     * then each name/value pair. For example, "&c%item% in %time%s" with item "Ender Pearl" and
     * time "3" becomes "&cEnder Pearl in 3s" before the ampersand codes become formatting.
     */
    private Component format(String key, String... placeholders) {
        String raw = plugin.getConfig().getString("messages." + key, "");
        raw = raw.replace("%max%", String.valueOf(maxAttackers))
                .replace("%window%", String.valueOf(getCombatWindowSeconds()));

        // Placeholders come as name/value pairs.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            // A trailing name without a value is skipped, because the loop needs both i and i + 1
            // in range. Each replacement hits every occurrence of the placeholder.
            raw = raw.replace("%" + placeholders[i] + "%", placeholders[i + 1]);
        }

        return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
    }

    /**
     * A null player contributes an empty string, so its placeholder disappears from the text.
     */
    public Component formatMessage(String key, Player victim, Player attacker) {
        return format(key,
                "victim", victim != null ? victim.getName() : "",
                "attacker", attacker != null ? attacker.getName() : "");
    }

    /**
     * Passes the names straight through as the values for %victim% and %attacker%.
     */
    public Component formatMessage(String key, String victimName, String attackerName) {
        return format(key, "victim", victimName, "attacker", attackerName);
    }

    /**
     * Fills %item% and %time%; the time arrives as text, already formatted by the caller.
     */
    public Component formatItemMessage(String key, String itemName, String time) {
        return format(key, "item", itemName, "time", time);
    }

    /**
     * Only the built-in %max% and %window% are filled, since no pairs are passed.
     */
    public Component formatRaw(String key) {
        return format(key);
    }
}
