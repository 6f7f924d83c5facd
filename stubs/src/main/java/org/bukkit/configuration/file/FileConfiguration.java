// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

/** Top-level YAML values; a missing key or a value of another type gives the default. */
public class FileConfiguration {
    private final Map<String, Object> values;

    private FileConfiguration(final Map<String, Object> values) {
        this.values = values == null ? Map.of() : values;
    }

    /** Host step: reads the file, or gives an empty configuration when there is none. */
    public static FileConfiguration load(final Path file) {
        if (!Files.exists(file)) {
            return new FileConfiguration(null);
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            return new FileConfiguration(new Yaml().load(reader));
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public String getString(final String path, final String defaultValue) {
        final Object value = values.get(path);
        return value == null ? defaultValue : value.toString();
    }

    public int getInt(final String path, final int defaultValue) {
        return values.get(path) instanceof Number number ? number.intValue() : defaultValue;
    }

    public long getLong(final String path, final long defaultValue) {
        return values.get(path) instanceof Number number ? number.longValue() : defaultValue;
    }

    public boolean getBoolean(final String path, final boolean defaultValue) {
        return values.get(path) instanceof Boolean value ? value : defaultValue;
    }

    public List<String> getStringList(final String path) {
        return values.get(path) instanceof List<?> list
                ? list.stream().filter(Objects::nonNull).map(String::valueOf).toList()
                : List.of();
    }
}
