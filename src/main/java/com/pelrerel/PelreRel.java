package com.pelrerel;

import com.pelrerel.commands.PelreRelCommand;
import com.pelrerel.integration.WorldGuardHook;
import com.pelrerel.listeners.AntiCheatListener;
import com.pelrerel.listeners.CommandBlockListener;
import com.pelrerel.listeners.DamageListener;
import com.pelrerel.listeners.DeathListener;
import com.pelrerel.listeners.ItemRestrictionListener;
import com.pelrerel.listeners.KnockbackListener;
import com.pelrerel.listeners.OldPvpListener;
import com.pelrerel.listeners.PlayerConnectionListener;
import com.pelrerel.listeners.RespawnListener;
import com.pelrerel.util.BossBarManager;
import com.pelrerel.util.BountyStore;
import com.pelrerel.util.CombatLogStore;
import com.pelrerel.util.CombatStatsStore;
import com.pelrerel.util.CombatTagManager;
import com.pelrerel.util.CombatTimerBossBarManager;
import com.pelrerel.util.CombatTracker;
import com.pelrerel.util.PelreRelConfig;
import com.pelrerel.util.CpsTracker;
import com.pelrerel.util.ItemCooldownManager;
import com.pelrerel.util.ItemUsageLimiter;
import com.pelrerel.util.KillstreakManager;
import com.pelrerel.util.OldPvpManager;
import com.pelrerel.util.SpawnProtectionManager;
import com.pelrerel.util.StaffAlertTracker;
import com.pelrerel.util.WeaponWindupManager;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class PelreRel extends JavaPlugin {

    private PelreRelConfig pelreRelConfig;
    private CombatTracker combatTracker;
    private CombatTagManager combatTagManager;
    private CombatLogStore combatLogStore;
    private BossBarManager bossBarManager;
    private StaffAlertTracker staffAlertTracker;
    private ItemCooldownManager itemCooldownManager;
    private ItemUsageLimiter itemUsageLimiter;
    private WeaponWindupManager weaponWindupManager;
    private WorldGuardHook worldGuardHook;
    private SpawnProtectionManager spawnProtectionManager;
    private OldPvpManager oldPvpManager;
    private CpsTracker cpsTracker;
    private KillstreakManager killstreakManager;
    private BountyStore bountyStore;
    private CombatStatsStore combatStatsStore;
    private CombatTimerBossBarManager combatTimerBossBarManager;

    @Override
    public void onEnable() {
        // Save the default config.yml if it doesn't exist yet.
        saveDefaultConfig();

        // Load our typed view of the config and build the shared trackers.
        pelreRelConfig = new PelreRelConfig(this);
        combatTracker = new CombatTracker();

        // Combat tagging: "you're now in combat" status,
        // separate from the attacker-cap tracker above.
        combatTagManager = new CombatTagManager();
        combatLogStore = new CombatLogStore(this);
        bossBarManager = new BossBarManager(this);
        staffAlertTracker = new StaffAlertTracker();
        itemCooldownManager = new ItemCooldownManager();
        itemUsageLimiter = new ItemUsageLimiter(combatTagManager);
        weaponWindupManager = new WeaponWindupManager();

        // Optional: WorldGuard integration. Only activates PVP-flag checks if
        // the WorldGuard plugin is actually installed on the
        // server - we check for the plugin first so a missing/failed hook
        // never affects installs that don't use WorldGuard.
        worldGuardHook = tryLoadWorldGuardHook();

        // Optional feature: spawn protection.
        spawnProtectionManager = new SpawnProtectionManager(this);

        // Optional feature: OldPvP.
        oldPvpManager = new OldPvpManager(this);

        // CPS tracking. Sampled once per second (separate scheduled task
        // below).
        cpsTracker = new CpsTracker();

        // Killstreaks.
        killstreakManager = new KillstreakManager();

        // Bounty board, combat stats and the combat timer BossBar.
        bountyStore = new BountyStore(this);
        combatStatsStore = new CombatStatsStore(this);
        combatTimerBossBarManager = new CombatTimerBossBarManager(this);

        // Register all listeners.
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new DamageListener(this), this);
        pm.registerEvents(new PlayerConnectionListener(this), this);
        pm.registerEvents(new ItemRestrictionListener(this), this);
        pm.registerEvents(new CommandBlockListener(this), this);
        pm.registerEvents(new KnockbackListener(this), this);
        pm.registerEvents(new OldPvpListener(this), this);
        pm.registerEvents(new AntiCheatListener(this), this);
        pm.registerEvents(new DeathListener(this), this);
        pm.registerEvents(new RespawnListener(this), this);

        // Register the admin command and its tab completer.
        PelreRelCommand commandHandler = new PelreRelCommand(this);
        PluginCommand command = getCommand("pelrerel");
        if (command != null) {
            command.setExecutor(commandHandler);
            command.setTabCompleter(commandHandler);
        }

        // Periodic cleanup task: every 30 seconds (600 ticks) remove any
        // attacks that have aged out of the victim's combat window so their
        // stale entries don't accumulate forever on busy servers.
        getServer().getScheduler().runTaskTimer(this, () -> combatTracker.purgeExpired(
                pelreRelConfig.getCombatWindowMillis()), 600L, 600L);

        // Once-per-second CPS sampling - 20 ticks == 1 second on a standard
        // TPS server.
        getServer().getScheduler().runTaskTimer(this, this::sampleCps, 20L, 20L);

        // Apply OldPvP attribute overrides to anyone already online (e.g.
        // after a /reload).
        for (Player player : getServer().getOnlinePlayers()) {
            oldPvpManager.applyFor(player);
        }

        getLogger().info(("PelreRel enabled - max %d attacker(s) per victim within %ds. "
                        + "WorldGuard hook: %s")
                .formatted(
                        pelreRelConfig.getMaxAttackers(),
                        pelreRelConfig.getCombatWindowSeconds(),
                        worldGuardHook != null ? "active" : "not present"
                ));
    }

    /**
     * Called once per second by the scheduled task in onEnable(). Feeds one
     * CPS sample per currently-combat-tagged player (only tagged players are
     * worth sampling - CPS alerts are a combat-context anti-cheat signal) and
     * fires staff alerts for anyone who just crossed the sustained-threshold.
     */
    private void sampleCps() {
        if (!pelreRelConfig.isCpsCheckEnabled()) {
            return;
        }
        for (Player player : getServer().getOnlinePlayers()) {
            if (!combatTagManager.isTagged(player.getUniqueId())) {
                continue;
            }
            boolean triggered = cpsTracker.sampleAndCheck(player.getUniqueId(),
                    pelreRelConfig.getCpsThreshold(),
                    pelreRelConfig.getCpsSustainedSeconds(),
                    pelreRelConfig.getCpsAlertCooldownMillis());
            if (!triggered) {
                continue;
            }
            Component alert = pelreRelConfig.formatCustom("cps-alert",
                    "player", player.getName(),
                    "cps", String.valueOf(cpsTracker.getCurrentCps(player.getUniqueId())));
            for (Player staff : getServer().getOnlinePlayers()) {
                if (staff.hasPermission(pelreRelConfig.getStaffAlertPermission())) {
                    staff.sendMessage(alert);
                }
            }
        }
    }

    /**
     * Checks whether WorldGuard is present and, if so, builds the hook.
     * Returns null if WorldGuard isn't installed, or logs why and returns
     * null if the hook failed to initialize - every caller must treat null
     * as "no WorldGuard integration available" and fall back gracefully.
     */
    private WorldGuardHook tryLoadWorldGuardHook() {
        if (getServer().getPluginManager().getPlugin("WorldGuard") == null) {
            return null;
        }
        try {
            return new WorldGuardHook();
        } catch (Throwable t) {
            getLogger().warning("WorldGuard was found but the hook failed to load - "
                    + "WorldGuard PVP-flag checks are disabled. " + t);
            return null;
        }
    }

    @Override
    public void onDisable() {
        if (combatTracker != null) {
            combatTracker.clearAll();
        }
        if (combatTagManager != null) {
            combatTagManager.clearAll();
        }
        if (bossBarManager != null) {
            bossBarManager.hideAll();
        }
        if (staffAlertTracker != null) {
            staffAlertTracker.clearAll();
        }
        if (itemCooldownManager != null) {
            itemCooldownManager.clearAll();
        }
        if (itemUsageLimiter != null) {
            itemUsageLimiter.clearAll();
        }
        if (weaponWindupManager != null) {
            weaponWindupManager.clearAll();
        }
        if (spawnProtectionManager != null) {
            spawnProtectionManager.clearAll();
        }
        if (cpsTracker != null) {
            cpsTracker.clearAll();
        }
        if (killstreakManager != null) {
            killstreakManager.clearAll();
        }
        if (combatTimerBossBarManager != null) {
            combatTimerBossBarManager.stopAll();
        }
    }

    public PelreRelConfig getPelreRelConfig() {
        return pelreRelConfig;
    }

    public CombatTracker getCombatTracker() {
        return combatTracker;
    }

    public CombatTagManager getCombatTagManager() {
        return combatTagManager;
    }

    public CombatLogStore getCombatLogStore() {
        return combatLogStore;
    }

    public BossBarManager getBossBarManager() {
        return bossBarManager;
    }

    public StaffAlertTracker getStaffAlertTracker() {
        return staffAlertTracker;
    }

    public ItemCooldownManager getItemCooldownManager() {
        return itemCooldownManager;
    }

    public ItemUsageLimiter getItemUsageLimiter() {
        return itemUsageLimiter;
    }

    public WeaponWindupManager getWeaponWindupManager() {
        return weaponWindupManager;
    }

    public WorldGuardHook getWorldGuardHook() {
        return worldGuardHook;
    }

    public SpawnProtectionManager getSpawnProtectionManager() {
        return spawnProtectionManager;
    }

    public OldPvpManager getOldPvpManager() {
        return oldPvpManager;
    }

    public CpsTracker getCpsTracker() {
        return cpsTracker;
    }

    public KillstreakManager getKillstreakManager() {
        return killstreakManager;
    }

    public BountyStore getBountyStore() {
        return bountyStore;
    }

    public CombatStatsStore getCombatStatsStore() {
        return combatStatsStore;
    }

    public CombatTimerBossBarManager getCombatTimerBossBarManager() {
        return combatTimerBossBarManager;
    }
}
