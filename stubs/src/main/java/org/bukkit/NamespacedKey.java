// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(final JavaPlugin plugin, final String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }
}
