// Stand-in of the Paper API and server for this project, not the real one.
package io.papermc.paper.event.player;

import org.bukkit.Location;
import org.bukkit.event.Event;

/** Fired off the tick thread while a player connects, to choose where it enters the world. */
public class AsyncPlayerSpawnLocationEvent extends Event {
    private final boolean newPlayer;
    private Location spawnLocation;

    public AsyncPlayerSpawnLocationEvent(final Location spawnLocation, final boolean newPlayer) {
        this.spawnLocation = spawnLocation;
        this.newPlayer = newPlayer;
    }

    public boolean isNewPlayer() { return newPlayer; }
    public Location getSpawnLocation() { return spawnLocation; }
    public void setSpawnLocation(final Location spawnLocation) { this.spawnLocation = spawnLocation; }
}
