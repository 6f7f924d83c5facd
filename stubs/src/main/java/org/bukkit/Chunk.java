// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit;

public record Chunk(World world, int x, int z) {
    public boolean isGenerated() {
        return world.isChunkGenerated(x, z);
    }
}
