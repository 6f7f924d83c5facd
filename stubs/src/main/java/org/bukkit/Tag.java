// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit;

public interface Tag<T> {
    Tag<Material> BEDS = material -> material.name().endsWith("_BED");

    boolean isTagged(T item);
}
