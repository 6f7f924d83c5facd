// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit;

public enum HeightMap {
    /** The highest block that is solid or liquid, leaves not counted. */
    MOTION_BLOCKING_NO_LEAVES
}
