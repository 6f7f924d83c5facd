// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Fired as a dead player respawns; the player ends up at the event's respawn location. */
public class PlayerRespawnEvent extends Event {
    public enum RespawnReason { DEATH }

    private final Player player;
    private final boolean bedSpawn;
    private final boolean anchorSpawn;
    private final boolean missingRespawnBlock;
    private final RespawnReason respawnReason;
    private Location respawnLocation;

    public PlayerRespawnEvent(final Player player, final Location respawnLocation, final boolean bedSpawn,
            final boolean anchorSpawn, final boolean missingRespawnBlock, final RespawnReason respawnReason) {
        this.player = player;
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.anchorSpawn = anchorSpawn;
        this.missingRespawnBlock = missingRespawnBlock;
        this.respawnReason = respawnReason;
    }

    public Player getPlayer() { return player; }
    public Location getRespawnLocation() { return respawnLocation; }
    public void setRespawnLocation(final Location respawnLocation) { this.respawnLocation = respawnLocation; }
    public boolean isBedSpawn() { return bedSpawn; }
    public boolean isAnchorSpawn() { return anchorSpawn; }
    public boolean isMissingRespawnBlock() { return missingRespawnBlock; }
    public RespawnReason getRespawnReason() { return respawnReason; }
}
