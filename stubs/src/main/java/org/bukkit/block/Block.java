// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block position in a world; its type is read from the world each time. */
public record Block(World world, int x, int y, int z) {
    public int getY() {
        return y;
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public Block getRelative(final BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }
}
