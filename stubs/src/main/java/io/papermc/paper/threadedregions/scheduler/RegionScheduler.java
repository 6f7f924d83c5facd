// Stand-in of the Paper API and server for this project, not the real one.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/** Every region is owned by the one tick thread, so region tasks share its queue. */
public final class RegionScheduler {
    private final GlobalRegionScheduler tasks;

    public RegionScheduler(final GlobalRegionScheduler tasks) {
        this.tasks = tasks;
    }

    public void execute(final JavaPlugin plugin, final World world, final int chunkX, final int chunkZ, final Runnable task) {
        tasks.schedule(plugin, null, ignored -> task.run(), null, 1L);
    }
}
