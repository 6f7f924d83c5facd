// Stand-in of the Paper API and server for this project, not the real one.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** A task queued on the tick thread; one owned by a player runs its retired callback once the player is gone. */
public final class ScheduledTask {
    final JavaPlugin plugin;
    final Player owner;
    final long dueTick;
    private final Consumer<ScheduledTask> task;
    private final Runnable retired;

    ScheduledTask(final JavaPlugin plugin, final Player owner, final Consumer<ScheduledTask> task, final Runnable retired, final long dueTick) {
        this.plugin = plugin;
        this.owner = owner;
        this.task = task;
        this.retired = retired;
        this.dueTick = dueTick;
    }

    void run() {
        try {
            if (owner == null || owner.isOnline()) {
                task.accept(this);
            } else {
                retire();
            }
        } catch (final Throwable exception) {
            plugin.getLogger().log(Level.SEVERE, "A scheduled task of " + plugin.getName() + " failed", exception);
        }
    }

    void retire() {
        if (retired != null) {
            retired.run();
        }
    }
}
