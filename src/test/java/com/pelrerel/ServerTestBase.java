package com.pelrerel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Console;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PelreRel in the stand-in server as its console does: loaded from target/classes through
 * plugin.yml, driven by console lines, judged by the lines it prints.
 */
abstract class ServerTestBase {

    @TempDir
    Path root;
    Server server;
    PelreRel plugin;

    @BeforeEach
    void newServer() {
        server = new Server(root.toFile());
    }

    /** Loads PelreRel; the settings are config.yml path and value pairs written before the start. */
    PelreRel start(Object... settings) throws Exception {
        if (settings.length > 0) {
            File config = dataFile("config.yml");
            if (!config.exists()) {
                Files.createDirectories(config.toPath().getParent());
                try (InputStream in = PelreRel.class.getResourceAsStream("/config.yml")) {
                    Files.copy(in, config.toPath());
                }
            }
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(config);
            for (int i = 0; i < settings.length; i += 2) {
                yml.set((String) settings[i], settings[i + 1]);
            }
            yml.save(config);
        }
        plugin = (PelreRel) server.load(new File("target/classes"));
        return plugin;
    }

    /** Stops the server and starts a new one on the same folder, with the settings as for start. */
    void restart(Object... settings) throws Exception {
        server.stop();
        server = new Server(root.toFile());
        start(settings);
    }

    File dataFile(String name) {
        return root.resolve("plugins/PelreRel/" + name).toFile();
    }

    void run(String... lines) throws Exception {
        for (String line : lines) {
            Console.execute(server, line);
        }
    }

    void assertOut(String line) {
        assertTrue(server.output.contains(line), () -> "missing line: " + line + "\n" + String.join("\n", server.output));
    }

    void assertNoOut(String fragment) {
        assertTrue(server.output.stream().noneMatch(l -> l.contains(fragment)),
                () -> "unexpected: " + fragment + "\n" + String.join("\n", server.output));
    }

    long count(String line) {
        return server.output.stream().filter(line::equals).count();
    }

    long countStarting(String prefix) {
        return server.output.stream().filter(l -> l.startsWith(prefix)).count();
    }
}
