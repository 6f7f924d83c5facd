// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit;

/** A position in a world, with a facing. */
public final class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(final World world, final double x, final double y, final double z) {
        this(world, x, y, z, 0.0F, 0.0F);
    }

    public Location(final World world, final double x, final double y, final double z, final float yaw, final float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Unlike Bukkit, which lists every field at full precision, this stub prints the world name,
     * coordinates to one decimal and yaw, without pitch.
     */
    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s (%.1f, %.1f, %.1f, yaw %.0f)",
                world == null ? "no world" : world.getName(), x, y, z, yaw);
    }
}
