// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.plugin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Enables and disables plug-ins and dispatches events to their handlers by priority. */
public final class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private final GlobalRegionScheduler tasks;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(final GlobalRegionScheduler tasks) {
        this.tasks = tasks;
    }

    /**
     * Gives a copied list here, where Bukkit returns an array of plug-ins.
     */
    public List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins);
    }

    /**
     * Only public methods are scanned and a disabled plug-in is accepted, unlike Bukkit, which
     * also registers non-public handler methods and throws for a plug-in that is not enabled.
     */
    public void registerEvents(final Listener listener, final JavaPlugin plugin) {
        for (final Method method : listener.getClass().getMethods()) {
            final EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation.priority()));
            }
        }
    }

    /** Runs the handlers for this event, LOWEST first and MONITOR last; one that throws is logged. */
    public void callEvent(final Event event) {
        handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority))
                .forEach(handler -> {
                    try {
                        handler.method().invoke(handler.listener(), event);
                    } catch (final InvocationTargetException | IllegalAccessException exception) {
                        final Throwable cause = exception instanceof InvocationTargetException invocation ? invocation.getCause() : exception;
                        handler.plugin().getLogger().log(Level.SEVERE, "Could not pass "
                                + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
                    }
                });
    }

    public void enablePlugin(final JavaPlugin plugin) {
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
        }
        try {
            plugin.setEnabled(true);
        } catch (final RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), exception);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, marks the plug-in disabled, drops its handlers and its queued tasks. */
    public void disablePlugin(final JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            plugin.setEnabled(false);
        } finally {
            handlers.removeIf(handler -> handler.plugin() == plugin);
            tasks.cancelTasks(plugin);
        }
    }
}
