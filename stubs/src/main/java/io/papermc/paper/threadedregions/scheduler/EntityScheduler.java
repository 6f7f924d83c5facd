// Stand-in of the Paper API and server for this project, not the real one.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** A player's tasks: taken only while the player is online, retired when it leaves. */
public final class EntityScheduler {
    private final GlobalRegionScheduler tasks;
    private final Player owner;

    public EntityScheduler(final GlobalRegionScheduler tasks, final Player owner) {
        this.tasks = tasks;
        this.owner = owner;
    }

    public boolean execute(final JavaPlugin plugin, final Runnable task, final Runnable retired, final long delay) {
        return tasks.schedule(plugin, owner, ignored -> task.run(), retired, delay) != null;
    }

    public ScheduledTask runDelayed(final JavaPlugin plugin, final Consumer<ScheduledTask> task, final Runnable retired,
            final long delayTicks) {
        return tasks.schedule(plugin, owner, task, retired, delayTicks);
    }
}
