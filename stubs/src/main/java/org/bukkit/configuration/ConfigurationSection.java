// Stand-in for Bukkit's ConfigurationSection (not the real API): hands every call on to the
// org.bspfsystems yamlconfiguration port of Bukkit's configuration classes.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * In this stub a concrete class wraps a section of the ported library, unlike Bukkit, where
 * ConfigurationSection is an interface that MemorySection implements.
 */
public class ConfigurationSection {

    protected final org.bspfsystems.yamlconfiguration.configuration.ConfigurationSection handle;

    public ConfigurationSection(org.bspfsystems.yamlconfiguration.configuration.ConfigurationSection handle) {
        this.handle = handle;
    }

    public Set<String> getKeys(boolean deep) {
        return handle.getKeys(deep);
    }

    public int getInt(String path) {
        return handle.getInt(path);
    }

    public int getInt(String path, int def) {
        return handle.getInt(path, def);
    }

    public double getDouble(String path) {
        return handle.getDouble(path);
    }

    public double getDouble(String path, double def) {
        return handle.getDouble(path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        return handle.getBoolean(path, def);
    }

    public String getString(String path, String def) {
        return handle.getString(path, def);
    }

    public List<String> getStringList(String path) {
        return handle.getStringList(path);
    }

    public List<Integer> getIntegerList(String path) {
        return handle.getIntList(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        org.bspfsystems.yamlconfiguration.configuration.ConfigurationSection section = handle.getConfigurationSection(path);
        return section == null ? null : new ConfigurationSection(section);
    }

    public void set(String path, Object value) {
        handle.set(path, value);
    }
}
