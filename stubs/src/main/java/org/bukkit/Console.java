// Stand-in for the Paper server's console (not the real one): starts a stand-in Server, loads the
// plugin jars, ticks 20 times a second and runs one console line at a time from standard input
// until "stop" or its end.
//
//   java -cp 'stubs/target/server-stand-in-1.0.jar:stubs/target/lib/*' org.bukkit.Console [--worldguard] [jar...]
//
// With no jar given, every jar in plugins/ is loaded.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;

public final class Console {

    private static final String END = "\u0000end";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        List<File> jars = new ArrayList<>();
        for (String arg : args) {
            if (arg.equals("--worldguard")) {
                server.addWorldGuard();
            } else {
                jars.add(new File(arg));
            }
        }
        if (jars.isEmpty()) {
            File[] found = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
            jars.addAll(Arrays.asList(found == null ? new File[0] : found));
        }
        for (File jar : jars) {
            server.load(jar);
        }

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime() + 50_000_000L;
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (line.equals(END) || line.trim().equals("stop")) {
                    break;
                }
                try {
                    execute(server, line.trim());
                } catch (Exception e) {
                    server.print("[error] " + e);
                }
                // A wait ran its ticks itself.
                nextTick = Math.max(nextTick, System.nanoTime());
            }
            while (System.nanoTime() >= nextTick) {
                server.tick(1, false);
                nextTick += 50_000_000L;
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; see shared/stand-in.md and the README for the verbs. */
    public static void execute(Server server, String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] a = line.split(" +");
        switch (a[0]) {
            case "join" -> server.join(a[1]);
            case "quit" -> server.quit(a[1]);
            case "op" -> server.op(a[1]);
            case "perm" -> server.grant(a[1], a[2]);
            case "as" -> server.playerCommand(server.player(a[1]), line.substring(line.indexOf('/')));
            case "tab" -> server.tabComplete(server.player(a[1]), line.substring(line.indexOf('/')));
            case "hit" -> {
                Player attacker = server.player(a[1]);
                server.damage(attacker, attacker, server.player(a[2]), number(a, 3, 1.0));
            }
            case "shoot" -> {
                Player shooter = server.player(a[1]);
                Projectile projectile = a[3].equals("trident") ? new Trident(shooter) : new Projectile(shooter);
                server.damage(projectile, shooter, server.player(a[2]), number(a, 4, 1.0));
            }
            case "swing" -> server.swing(server.player(a[1]), (int) number(a, 2, 1));
            case "give" -> server.player(a[1]).getInventory().addItem(material(a[2]), (int) number(a, 3, 1));
            case "hold" -> server.player(a[1]).getInventory().hold(material(a[2]));
            case "use" -> server.use(server.player(a[1]));
            case "eat" -> server.eat(server.player(a[1]));
            case "kill" -> server.kill(server.player(a[1]), a.length > 2 ? server.player(a[2]) : null);
            case "respawn" -> server.respawn(server.player(a[1]));
            case "gamemode" -> server.player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "move" -> server.move(server.player(a[1]), new Location(server.world(a[2]),
                    number(a, 3, 0), number(a, 4, 0), number(a, 5, 0)));
            case "meta" -> server.player(a[1]).setMetadata(a[2]);
            case "region" -> server.region(a[2],
                    new double[]{number(a, 3, 0), number(a, 4, 0), number(a, 5, 0)},
                    new double[]{number(a, 6, 0), number(a, 7, 0), number(a, 8, 0)}, a[9].equals("allow"));
            case "info" -> server.info(server.player(a[1]));
            case "wait" -> server.tick(Math.round(number(a, 1, 1) * 20), true);
            default -> server.print("[error] unknown console line: " + line);
        }
    }

    private static double number(String[] args, int index, double fallback) {
        return args.length > index ? Double.parseDouble(args[index]) : fallback;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + name);
        }
        return material;
    }
}
