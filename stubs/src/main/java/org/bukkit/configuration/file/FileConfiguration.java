/*
 * Stand-in for Bukkit's YAML configuration: dotted paths into a YAML file (SnakeYAML), falling back
 * to the defaults and then to the default the caller gives.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Map<?, ?> values;
    private final FileConfiguration defaults;

    private FileConfiguration(Map<?, ?> values, FileConfiguration defaults) {
        this.values = values != null ? values : Map.of();
        this.defaults = defaults;
    }

    /** Reads file when it exists, with the YAML at defaults (may be null) under it. */
    public static FileConfiguration load(File file, URL defaults) {
        try {
            FileConfiguration base = null;
            if (defaults != null) {
                try (InputStream in = defaults.openStream()) {
                    base = new FileConfiguration(new Yaml().load(in), null);
                }
            }
            if (!file.exists()) return base != null ? base : new FileConfiguration(null, null);
            try (InputStream in = Files.newInputStream(file.toPath())) {
                return new FileConfiguration(new Yaml().load(in), base);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            // Keys are matched as strings, so a key SnakeYAML reads as a number or boolean is not
            // found, unlike Bukkit, which turns every key into a string.
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? String.valueOf(value) : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }
}
