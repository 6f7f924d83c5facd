// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

/** A plug-in, loaded from a jar or classes folder through its plugin.yml. */
public abstract class JavaPlugin {
    private Server server;
    private Path source;
    private String name;
    private Path dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Host step: reads plugin.yml from the source, makes its main class and gives it a data folder. */
    public static JavaPlugin load(final Server server, final Path source) throws IOException, ReflectiveOperationException {
        final URLClassLoader loader = new URLClassLoader(new URL[] {source.toUri().toURL()}, JavaPlugin.class.getClassLoader());
        final URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IOException("No plugin.yml in " + source);
        }
        final Map<String, Object> description;
        try (InputStream input = descriptionFile.openStream()) {
            description = new Yaml().load(input);
        }
        final JavaPlugin plugin = loader.loadClass(String.valueOf(description.get("main")))
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.source = source;
        plugin.name = String.valueOf(description.get("name"));
        plugin.dataFolder = server.getPluginsFolder().resolve(plugin.name);
        plugin.logger = Logger.getLogger(plugin.name);
        return plugin;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Enabling marks the plug-in enabled, then calls onEnable; disabling calls onDisable first. */
    public final void setEnabled(final boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        if (enabled) {
            this.enabled = true;
            onEnable();
            return;
        }
        try {
            onDisable();
        } finally {
            this.enabled = false;
        }
    }

    public final boolean isEnabled() { return enabled; }
    public final Server getServer() { return server; }
    public final String getName() { return name; }
    public final Logger getLogger() { return logger; }
    public final Path getSource() { return source; }

    /** Copies the packaged config.yml into the data folder, only when none is there. */
    public void saveDefaultConfig() {
        final Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) {
            return;
        }
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (input == null) {
                throw new IllegalArgumentException("No config.yml packaged in " + name);
            }
            Files.createDirectories(dataFolder);
            Files.copy(input, file);
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Reads config.yml from the data folder on first use. */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = FileConfiguration.load(dataFolder.resolve("config.yml"));
        }
        return config;
    }
}
