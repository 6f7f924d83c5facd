// Stand-in of the Paper API and server for this project, not the real one.
package com.destroystokyo.paper.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Fired before a player's respawn point is set; a null location clears it. */
public class PlayerSetSpawnEvent extends Event {
    public enum Cause { BED, RESPAWN_ANCHOR, PLAYER_RESPAWN, COMMAND, PLUGIN }

    private final Player player;
    private final Location location;
    private final Cause cause;

    public PlayerSetSpawnEvent(final Player player, final Location location, final Cause cause) {
        this.player = player;
        this.location = location;
        this.cause = cause;
    }

    public Player getPlayer() { return player; }
    public Location getLocation() { return location; }
    public Cause getCause() { return cause; }
}
