// Stand-in of the Paper API and server for this project, not the real one.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The one tick thread owns every region here, so this queue holds the tasks of all schedulers and
 * the server's tick runs those that are due.
 */
public final class GlobalRegionScheduler {
    private final List<ScheduledTask> queue = new ArrayList<>();
    private long currentTick;

    public void execute(final JavaPlugin plugin, final Runnable task) {
        schedule(plugin, null, ignored -> task.run(), null, 1L);
    }

    /** Queues a task delay ticks ahead; null when its owner is offline. */
    synchronized ScheduledTask schedule(final JavaPlugin plugin, final Player owner, final Consumer<ScheduledTask> task,
            final Runnable retired, final long delay) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException(plugin.getName() + " is disabled");
        }
        if (owner != null && !owner.isOnline()) {
            return null;
        }
        final ScheduledTask scheduled = new ScheduledTask(plugin, owner, task, retired, currentTick + Math.max(1L, delay));
        queue.add(scheduled);
        return scheduled;
    }

    public synchronized long currentTick() {
        return currentTick;
    }

    /** Host step, on the tick thread: advances one tick and runs the tasks now due. */
    public void tick() {
        final long tick;
        synchronized (this) {
            tick = ++currentTick;
        }
        take(task -> task.dueTick <= tick).forEach(ScheduledTask::run);
    }

    /** Host step: a player left, so its queued tasks run their retired callbacks instead. */
    public void retire(final Player owner) {
        take(task -> task.owner == owner).forEach(ScheduledTask::retire);
    }

    /** Removes and returns the queued tasks that match; they run outside the lock. */
    private synchronized List<ScheduledTask> take(final Predicate<ScheduledTask> which) {
        final List<ScheduledTask> taken = queue.stream().filter(which).toList();
        queue.removeAll(taken);
        return taken;
    }

    /** Host step: drops a disabled plug-in's queued tasks. */
    public synchronized void cancelTasks(final JavaPlugin plugin) {
        queue.removeIf(task -> task.plugin == plugin);
    }
}
