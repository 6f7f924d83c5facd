// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit;

/** A square border around a centre; the host sets its centre and side length. */
public final class WorldBorder {
    private volatile double centerX;
    private volatile double centerZ;
    private volatile double size = 59_999_968.0D;

    public void setCenter(final double x, final double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(final double size) {
        this.size = size;
    }

    public boolean isInside(final Location location) {
        final double half = size / 2.0D;
        return Math.abs(location.getX() - centerX) <= half && Math.abs(location.getZ() - centerZ) <= half;
    }
}
