// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit;

import io.papermc.paper.event.player.AsyncPlayerSpawnLocationEvent;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The server: one tick thread, 50 ms a tick, runs every scheduled task, every synchronous event and
 * every host step. Host steps called from another thread hand their work to it and wait.
 */
public final class Server {
    private final Path folder;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler();
    private final PluginManager pluginManager = new PluginManager(globalRegionScheduler);
    private final RegionScheduler regionScheduler = new RegionScheduler(globalRegionScheduler);
    private final ScheduledExecutorService tickThread;
    private volatile Thread thread;
    private volatile World respawnWorld;

    /** Host step: starts a server whose plug-ins live under folder/plugins. */
    public Server(final Path folder) {
        this.folder = folder;
        tickThread = Executors.newSingleThreadScheduledExecutor(task -> {
            thread = new Thread(task, "Server thread");
            thread.setDaemon(true);
            return thread;
        });
        tickThread.scheduleAtFixedRate(globalRegionScheduler::tick, 50L, 50L, TimeUnit.MILLISECONDS);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalRegionScheduler; }
    public RegionScheduler getRegionScheduler() { return regionScheduler; }
    public List<World> getWorlds() { return List.copyOf(worlds); }
    public World getRespawnWorld() { return respawnWorld; }
    public Path getPluginsFolder() { return folder.resolve("plugins"); }
    public long getCurrentTick() { return globalRegionScheduler.currentTick(); }

    public World getWorld(final String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** Host step: adds a flat world. */
    public World createWorld(final String name, final World.Environment environment) {
        final World world = new World(this, name, environment);
        worlds.add(world);
        return world;
    }

    /** Host step: names the world whose spawn new and homeless players get. */
    public void setRespawnWorld(final World world) {
        respawnWorld = world;
    }

    /** The spawn of the server's respawn world, else of the first world. */
    public Location getDefaultSpawn() {
        final World world = respawnWorld != null ? respawnWorld : worlds.get(0);
        return world.getSpawnLocation();
    }

    /** Host step: loads the plug-in in a jar or classes folder and enables it. */
    public JavaPlugin loadPlugin(final Path source) {
        return sync(() -> {
            final JavaPlugin plugin = JavaPlugin.load(this, source);
            pluginManager.enablePlugin(plugin);
            return plugin;
        });
    }

    /** Host step: onDisable runs, then the plug-in's handlers and queued tasks are dropped. */
    public void disablePlugin(final JavaPlugin plugin) {
        sync(() -> pluginManager.disablePlugin(plugin));
    }

    /** Host step: disables the plug-in, then loads and enables it again from the same source. */
    public JavaPlugin reloadPlugin(final JavaPlugin plugin) {
        return sync(() -> {
            disablePlugin(plugin);
            return loadPlugin(plugin.getSource());
        });
    }

    /**
     * Host step: a new or returning player joins. The spawn location event is fired on the calling
     * thread, off the tick thread, as the plug-in blocks on work that runs there.
     */
    public Player join(final String name) {
        if (Thread.currentThread() == thread) {
            throw new IllegalStateException("Players join from another thread than the tick thread.");
        }
        final Player player = players.computeIfAbsent(name, key -> new Player(this, key));
        final boolean newPlayer = !player.hasPlayedBefore();
        final AsyncPlayerSpawnLocationEvent event = new AsyncPlayerSpawnLocationEvent(
                newPlayer ? getDefaultSpawn() : player.getLocation(), newPlayer);
        pluginManager.callEvent(event);
        player.connect(event.getSpawnLocation());
        return player;
    }

    /** Host step: disables every plug-in and stops the tick thread. */
    public void stop() {
        pluginManager.getPlugins().forEach(this::disablePlugin);
        tickThread.shutdown();
    }

    /** Runs work on the tick thread, at once when called there, and returns its result. */
    public <T> T sync(final Callable<T> work) {
        try {
            return Thread.currentThread() == thread ? work.call() : tickThread.submit(work).get();
        } catch (final ExecutionException exception) {
            throw exception.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(exception.getCause());
        } catch (final RuntimeException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void sync(final Runnable work) {
        sync(Executors.callable(work));
    }
}
