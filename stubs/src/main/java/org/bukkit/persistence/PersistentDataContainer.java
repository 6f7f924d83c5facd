// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

/** Values kept with a player across quit and join, as player data keeps them. */
public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

    public <P, C> C get(final NamespacedKey key, final PersistentDataType<P, C> type) {
        final Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public <P, C> void set(final NamespacedKey key, final PersistentDataType<P, C> type, final C value) {
        values.put(key, value);
    }

    public void remove(final NamespacedKey key) {
        values.remove(key);
    }
}
