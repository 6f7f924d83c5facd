// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.block;

public enum BlockFace {
    /**
     * Only these six faces exist here, unlike Bukkit, which also has SELF and the diagonal faces.
     */
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(final int modX, final int modY, final int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() { return modX; }
    public int getModY() { return modY; }
    public int getModZ() { return modZ; }

    public BlockFace getOppositeFace() {
        for (final BlockFace face : values()) {
            if (face.modX == -modX && face.modY == -modY && face.modZ == -modZ) {
                return face;
            }
        }
        throw new IllegalStateException(name());
    }
}
