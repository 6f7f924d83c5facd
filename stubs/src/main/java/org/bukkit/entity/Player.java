// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.entity;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.persistence.PersistentDataContainer;

/** A player, kept by the server across quit and join with its data, respawn point and state. */
public final class Player {
    private static final double MAX_HEALTH = 20.0D;

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private final EntityScheduler scheduler;
    private volatile boolean playedBefore;
    private volatile boolean online;
    private volatile boolean dead;
    private volatile double health = MAX_HEALTH;
    private volatile Location location;
    private volatile Location respawnLocation;
    private volatile boolean respawnForced;

    public Player(final Server server, final String name) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.scheduler = new EntityScheduler(server.getGlobalRegionScheduler(), this);
    }

    public UUID getUniqueId() { return uniqueId; }
    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public boolean isDead() { return dead; }
    public double getHealth() { return health; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public PersistentDataContainer getPersistentDataContainer() { return persistentData; }
    public EntityScheduler getScheduler() { return scheduler; }

    /** The stored point as it is; the stand-in never loads or checks its block here. */
    public Location getRespawnLocation(final boolean loadLocationAndValidate) {
        final Location stored = respawnLocation;
        return stored == null ? null : stored.clone();
    }

    public void setRespawnLocation(final Location location, final boolean force) {
        changeRespawnLocation(location, force, PlayerSetSpawnEvent.Cause.PLUGIN);
    }

    private void changeRespawnLocation(final Location location, final boolean force, final PlayerSetSpawnEvent.Cause cause) {
        server.getPluginManager().callEvent(new PlayerSetSpawnEvent(this, location, cause));
        respawnLocation = location == null ? null : location.clone();
        respawnForced = force;
    }

    /** Host step, after the spawn location event: the player enters the world there. */
    public void connect(final Location spawnLocation) {
        server.sync(() -> {
            playedBefore = true;
            location = spawnLocation.clone();
            online = true;
            server.getPluginManager().callEvent(new PlayerJoinEvent(this));
        });
    }

    /** Host step: the player sets its spawn at a bed, an anchor or by command; a command's point is forced. */
    public void setSpawn(final Location location, final PlayerSetSpawnEvent.Cause cause) {
        server.sync(() -> changeRespawnLocation(location, cause == PlayerSetSpawnEvent.Cause.COMMAND, cause));
    }

    /** Host step. */
    public void kill() {
        server.sync(() -> {
            dead = true;
            health = 0.0D;
            server.getPluginManager().callEvent(new PlayerDeathEvent(this));
        });
    }

    /**
     * Host step, as vanilla decides: a bed in a normal world or a charged anchor in the nether is
     * used; otherwise a forced point is used as it is, and an unforced one counts as a missing
     * block and, like no point at all, falls back to the server's spawn.
     */
    public void respawn() {
        server.sync(() -> {
            final Location point = respawnLocation;
            final Block block = point == null ? null
                    : point.getWorld().getBlockAt(point.getBlockX(), point.getBlockY(), point.getBlockZ());
            final boolean bedSpawn = block != null && Tag.BEDS.isTagged(block.getType())
                    && point.getWorld().getEnvironment() == World.Environment.NORMAL;
            final boolean anchorSpawn = block != null && block.getBlockData() instanceof RespawnAnchor anchor
                    && anchor.getCharges() > 0 && point.getWorld().getEnvironment() == World.Environment.NETHER;
            final boolean used = bedSpawn || anchorSpawn || point != null && respawnForced;
            final PlayerRespawnEvent event = new PlayerRespawnEvent(this, used ? point.clone() : server.getDefaultSpawn(),
                    bedSpawn, anchorSpawn, point != null && !used, PlayerRespawnEvent.RespawnReason.DEATH);
            server.getPluginManager().callEvent(event);
            location = event.getRespawnLocation().clone();
            dead = false;
            health = MAX_HEALTH;
        });
    }

    /** Host step: the quit event, then the player is offline and its queued tasks are retired. */
    public void quit() {
        server.sync(() -> {
            server.getPluginManager().callEvent(new PlayerQuitEvent(this));
            online = false;
            server.getGlobalRegionScheduler().retire(this);
        });
    }
}
