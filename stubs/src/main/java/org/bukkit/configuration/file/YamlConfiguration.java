// Stand-in for Bukkit's YamlConfiguration (not the real API): loading and saving are handed on to
// the org.bspfsystems yamlconfiguration port.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(org.bspfsystems.yamlconfiguration.file.YamlConfiguration handle) {
        super(handle);
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        return new YamlConfiguration(file.exists()
                ? org.bspfsystems.yamlconfiguration.file.YamlConfiguration.loadConfiguration(file)
                : new org.bspfsystems.yamlconfiguration.file.YamlConfiguration());
    }

    public void save(File file) throws IOException {
        ((org.bspfsystems.yamlconfiguration.file.YamlConfiguration) handle).save(file);
    }
}
