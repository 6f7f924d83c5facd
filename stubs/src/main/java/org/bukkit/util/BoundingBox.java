// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.util;

public record BoundingBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
}
