// Stand-in for the Paper server (not the real one): loads a plugin jar through its plugin.yml, holds
// the online players, fires the events a Paper server fires for their actions, counts ticks, and
// prints every message, broadcast, boss bar and console dispatch as one plain line naming its
// receiver. Console drives it from standard input; tests drive it directly.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.sk89q.worldguard.WorldGuard;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bspfsystems.yamlconfiguration.configuration.ConfigurationSection;
import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityKnockbackByEntityEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;

public class Server {

    /** Every line printed so far, for tests to read. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());

    private final File root;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, Set<String>> grants = new HashMap<>();
    /** The economy's balances, by player name. */
    private final Map<String, Double> balances = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** The server's folder; plugins get their data folders under root/plugins. */
    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Adds a plugin named WorldGuard, whose regions answer WorldGuard's region query. */
    public void addWorldGuard() {
        pluginManager.addPlugin("WorldGuard", new Plugin() {
        });
    }

    /** Loads a plugin jar (or classes folder) as Paper does: plugin.yml, main class, onEnable. */
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException(jar + " holds no plugin.yml");
        }
        YamlConfiguration yml = new YamlConfiguration();
        // Permission names hold dots, so another path separator keeps them whole.
        yml.getOptions().setPathSeparator('/');
        try (InputStream in = descriptor.openStream()) {
            yml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = yml.getString("name");
        ConfigurationSection commandSection = yml.getConfigurationSection("commands");
        if (commandSection != null) {
            for (String command : commandSection.getKeys(false)) {
                commands.put(key(command), new PluginCommand());
            }
        }
        ConfigurationSection permissions = yml.getConfigurationSection("permissions");
        if (permissions != null) {
            for (String permission : permissions.getKeys(false)) {
                permissionDefaults.put(permission, String.valueOf(permissions.get(permission + "/default", "op")));
            }
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getString("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), logger(name));
        pluginManager.addPlugin(name, plugin);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        scheduler.cancelAll();
        print("[server] stopped");
    }

    /** Runs ticks; in real time at 20 a second, or at once where nobody waits on the clock. */
    public void tick(long ticks, boolean realTime) throws InterruptedException {
        long start = System.nanoTime();
        for (long i = 1; i <= ticks; i++) {
            scheduler.tick();
            if (realTime) {
                long sleepNanos = start + i * 50_000_000L - System.nanoTime();
                if (sleepNanos > 0) {
                    Thread.sleep(sleepNanos / 1_000_000L, (int) (sleepNanos % 1_000_000L));
                }
            }
        }
    }

    // ---- The API the plugin calls ----

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return online.get(key(name));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        UUID id = Player.offlineUniqueId(name);
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(key(name));
    }

    public int broadcast(Component message) {
        print("[broadcast] " + plain(message));
        return online.size();
    }

    /**
     * Runs a command line without its slash; one that no plugin owns is printed as dispatched, and
     * only the economy's eco command then runs.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            print("[dispatch " + sender.getName() + "] /" + commandLine);
            return parts[0].equalsIgnoreCase("eco") && eco(parts);
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** eco give|take <player> <amount>: false for a wrong line or a take over the balance. */
    private boolean eco(String[] parts) {
        if (parts.length != 4 || !parts[1].matches("give|take") || !parts[3].matches("\\d+(\\.\\d+)?")) {
            return false;
        }
        String player = key(parts[2]);
        double amount = Double.parseDouble(parts[3]) * (parts[1].equals("take") ? -1 : 1);
        double balance = balances.getOrDefault(player, 0.0) + amount;
        if (balance < 0) {
            print("[eco] " + parts[2] + " cannot pay " + parts[3]);
            return false;
        }
        balances.put(player, balance);
        print("[eco] " + parts[2] + " has " + balance);
        return true;
    }

    /** Granted, op, or else the plugin.yml default; the default of an unknown permission is op. */
    public boolean hasPermission(String playerName, String permission) {
        String key = key(playerName);
        if (grants.getOrDefault(key, Set.of()).contains(permission)) {
            return true;
        }
        String def = permissionDefaults.getOrDefault(permission, "op");
        return def.equals("true") || def.equals("op") && ops.contains(key);
    }

    /** Players and commands are known by their names in any case. */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    // ---- Players' actions ----

    public <T extends Event> T call(T event) {
        return pluginManager.callEvent(event);
    }

    public World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** The online player, or an IllegalArgumentException naming who is not online. */
    public Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    public Player join(String name) {
        Player player = new Player(this, name, new Location(world("world"), 0, 64, 0));
        online.put(key(name), player);
        print("[server] " + name + " joined");
        call(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = player(name);
        call(new PlayerQuitEvent(player));
        online.remove(key(name));
        print("[server] " + name + " left");
    }

    public void op(String name) {
        ops.add(key(name));
    }

    public void grant(String name, String permission) {
        grants.computeIfAbsent(key(name), k -> new HashSet<>()).add(permission);
    }

    /**
     * A hit by damager (the attacker or their projectile). If it stands, knockback and the damage
     * apply; at 0 health a held totem may resurrect, else the victim dies with the killer.
     */
    public void damage(Entity damager, Player killer, Player victim, double amount) {
        String what = "[hit] " + killer.getName() + " -> " + victim.getName();
        if (victim.getHealth() <= 0) {
            print(what + ": " + victim.getName() + " is dead");
            return;
        }
        EntityDamageByEntityEvent hit = call(new EntityDamageByEntityEvent(damager, victim, amount));
        if (hit.isCancelled()) {
            print(what + ": cancelled");
            return;
        }
        EntityKnockbackByEntityEvent knockback = call(
                new EntityKnockbackByEntityEvent(victim, damager, new Vector(0.4, 0.36, 0.0)));
        victim.damage(hit.getDamage());
        print(what + ": " + hit.getDamage() + " damage, knockback "
                + (knockback.isCancelled() ? "none" : knockback.getFinalKnockback()) + ", health " + victim.getHealth());
        if (victim.getHealth() > 0) {
            return;
        }
        boolean totem = victim.getInventory().getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING;
        EntityResurrectEvent resurrect = new EntityResurrectEvent(victim);
        resurrect.setCancelled(!totem);
        if (!call(resurrect).isCancelled()) {
            victim.getInventory().takeOneFromMainHand();
            victim.setHealth(1.0);
            print("[resurrect] " + victim.getName() + " was saved by a totem");
            return;
        }
        kill(victim, killer);
    }

    public void kill(Player victim, Player killer) {
        victim.setKiller(killer);
        victim.damage(victim.getHealth());
        print("[death] " + victim.getName() + " died" + (killer != null ? ", killed by " + killer.getName() : ""));
        call(new PlayerDeathEvent(victim));
    }

    public void respawn(Player player) {
        player.setHealth(20.0);
        player.setKiller(null);
        print("[server] " + player.getName() + " respawned");
        call(new PlayerRespawnEvent(player));
    }

    public void swing(Player player, int count) {
        for (int i = 0; i < count; i++) {
            call(new PlayerAnimationEvent(player));
        }
    }

    /** A right click into the air with the main hand; false when the item in it may not be used. */
    public boolean use(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                item.getType() == Material.AIR ? null : item, EquipmentSlot.HAND));
        boolean used = event.useItemInHand() != Event.Result.DENY;
        print("[use] " + player.getName() + " uses " + item.getType() + (used ? "" : ": cancelled"));
        return used;
    }

    /**
     * Eats or drinks the item in the main hand: a right click starts it, and it is used up at the
     * end unless the consume event is cancelled.
     */
    public void eat(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!use(player)) {
            return;
        }
        PlayerItemConsumeEvent event = call(new PlayerItemConsumeEvent(player, item));
        if (!event.isCancelled()) {
            player.getInventory().takeOneFromMainHand();
        }
        print("[eat] " + player.getName() + " eats " + item.getType() + (event.isCancelled() ? ": cancelled" : ""));
    }

    public void move(Player player, Location to) {
        World from = player.getWorld();
        player.teleport(to);
        if (from != to.getWorld()) {
            call(new PlayerChangedWorldEvent(player));
        }
    }

    /** A player's typed command: PlayerCommandPreprocessEvent first, then the command if it stands. */
    public void playerCommand(Player player, String message) {
        if (!call(new PlayerCommandPreprocessEvent(player, message)).isCancelled()) {
            dispatchCommand(player, message.substring(1));
        }
    }

    public void tabComplete(CommandSender sender, String partial) {
        String[] parts = partial.substring(1).split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        List<String> options = command == null ? List.of()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("[tab -> " + sender.getName() + "] " + String.join(", ", options));
    }

    public void info(Player player) {
        Location at = player.getLocation();
        print("[info] " + player.getName() + ": health " + player.getHealth() + ", world " + at.getWorld().getName()
                + " (" + at.getX() + ", " + at.getY() + ", " + at.getZ() + "), " + player.getGameMode()
                + ", attack speed " + player.getAttribute(Attribute.ATTACK_SPEED).getBaseValue());
    }

    /** A WorldGuard cuboid region with pvp allow or deny. */
    public void region(String world, double[] from, double[] to, boolean pvp) {
        WorldGuard.getInstance().getPlatform().getRegionContainer().addRegion(world, from, to, pvp);
    }
}
