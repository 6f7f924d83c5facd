// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player player;

    public PlayerDeathEvent(final Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }
}
