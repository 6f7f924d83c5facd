// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {
    private final Player player;

    public PlayerJoinEvent(final Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
