// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.util.BoundingBox;

/**
 * A flat world: bedrock at the bottom, dirt, a grass top at {@link #GROUND_Y} and air above. The
 * host changes it block by block; the chunks around the spawn are generated from the start.
 */
public final class World {
    public enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    public static final int GROUND_Y = -61;

    private record Position(int x, int y, int z) {
    }

    private record BedHalf(Material getMaterial, BlockFace getFacing, Bed.Part getPart) implements Bed {
    }

    private record Anchor(int getCharges) implements RespawnAnchor {
        @Override
        public Material getMaterial() {
            return Material.RESPAWN_ANCHOR;
        }
    }

    private final Server server;
    private final String name;
    private final Environment environment;
    private final UUID uid = UUID.randomUUID();
    private final Map<Position, BlockData> changedBlocks = new ConcurrentHashMap<>();
    private final Set<Chunk> generatedChunks = ConcurrentHashMap.newKeySet();
    private final WorldBorder worldBorder = new WorldBorder();
    private volatile Location spawnLocation;

    public World(final Server server, final String name, final Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.spawnLocation = new Location(this, 0.5D, GROUND_Y + 1, 0.5D);
        for (int chunkX = -2; chunkX <= 2; chunkX++) {
            for (int chunkZ = -2; chunkZ <= 2; chunkZ++) {
                generatedChunks.add(new Chunk(this, chunkX, chunkZ));
            }
        }
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public Location getSpawnLocation() { return spawnLocation.clone(); }

    public void setSpawnLocation(final Location location) {
        spawnLocation = location.clone();
    }

    public Block getBlockAt(final int x, final int y, final int z) {
        return new Block(this, x, y, z);
    }

    public BlockData getBlockData(final int x, final int y, final int z) {
        final BlockData changed = changedBlocks.get(new Position(x, y, z));
        if (changed != null) {
            return changed;
        }
        final Material type = y < getMinHeight() || y > GROUND_Y ? Material.AIR
                : y == getMinHeight() ? Material.BEDROCK
                : y == GROUND_Y ? Material.GRASS_BLOCK : Material.DIRT;
        return () -> type;
    }

    /** Host step: sets one block, on the tick thread. */
    public void setType(final int x, final int y, final int z, final Material type) {
        setBlockData(x, y, z, () -> type);
    }

    private void setBlockData(final int x, final int y, final int z, final BlockData data) {
        server.sync(() -> changedBlocks.put(new Position(x, y, z), data));
    }

    /** Host step: places a bed with its foot at x, y, z and its head one block towards facing. */
    public void setBed(final int x, final int y, final int z, final BlockFace facing, final Material color) {
        setBlockData(x, y, z, new BedHalf(color, facing, Bed.Part.FOOT));
        setBlockData(x + facing.getModX(), y, z + facing.getModZ(), new BedHalf(color, facing, Bed.Part.HEAD));
    }

    /** Host step: places a respawn anchor holding the given charges. */
    public void setRespawnAnchor(final int x, final int y, final int z, final int charges) {
        setBlockData(x, y, z, new Anchor(charges));
    }

    public Block getHighestBlockAt(final int x, final int z, final HeightMap heightMap) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            final Block block = getBlockAt(x, y, z);
            if ((block.getType().isSolid() || block.isLiquid()) && !block.getType().name().endsWith("_LEAVES")) {
                return block;
            }
        }
        return getBlockAt(x, getMinHeight(), z);
    }

    public boolean isChunkGenerated(final int x, final int z) {
        return generatedChunks.contains(new Chunk(this, x, z));
    }

    /** Completes at once: with the chunk, generating it when asked, or with null if it isn't there. */
    public CompletableFuture<Chunk> getChunkAtAsync(final int x, final int z, final boolean generate) {
        final Chunk chunk = new Chunk(this, x, z);
        if (generate) {
            generatedChunks.add(chunk);
        }
        return CompletableFuture.completedFuture(isChunkGenerated(x, z) ? chunk : null);
    }

    /** True when a block that cannot be walked through meets the box; blocks are full cubes here. */
    public boolean hasCollisionsIn(final BoundingBox box) {
        for (int x = (int) Math.floor(box.minX()); x < Math.ceil(box.maxX()); x++) {
            for (int y = (int) Math.floor(box.minY()); y < Math.ceil(box.maxY()); y++) {
                for (int z = (int) Math.floor(box.minZ()); z < Math.ceil(box.maxZ()); z++) {
                    if (!getBlockAt(x, y, z).isPassable()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
