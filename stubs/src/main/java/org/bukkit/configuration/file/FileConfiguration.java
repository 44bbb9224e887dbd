// Stand-in for the Bukkit API (not the real one).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** The data folder's config.yml, with the jar's config.yml as defaults; paths are dotted ("messages.prefix"). */
public class FileConfiguration {
    private final Object values;
    private final Object defaults;

    public FileConfiguration(File file, URL defaults) {
        try {
            this.values = file.exists() ? load(Files.newInputStream(file.toPath())) : null;
            this.defaults = defaults == null ? null : load(defaults.openStream());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object load(InputStream in) throws IOException {
        try (in) {
            return new Yaml().load(in);
        }
    }

    private Object get(String path) {
        Object value = find(values, path);
        // Falls back to the jar's config.yml before the given default, whereas Bukkit's getX(path,
        // def) returns def for a missing path and consults defaults only in getX(path).
        return value != null ? value : find(defaults, path);
    }

    private static Object find(Object node, String path) {
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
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
