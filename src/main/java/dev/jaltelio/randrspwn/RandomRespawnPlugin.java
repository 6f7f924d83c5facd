/*
 * Randomizes where players respawn after death, and optionally where new players first spawn, on a
 * Paper server that uses region and entity schedulers. On death the player's stored respawn point
 * is compared with a marker that records how that point was set. From that comparison the plugin
 * either starts a random search, checks a bed or anchor first, or leaves the respawn alone. A
 * search picks random columns around a centre, loads chunks asynchronously and inspects blocks on
 * the region thread that owns them. The first safe spot is installed as a temporary vanilla
 * respawn tagged with a "temporary:" marker, applied in the respawn event and cleared once the
 * player is alive again. Per-player state lives in pendingDeathOperations, activeSearches,
 * interruptedCleanupPlayers and the persistent marker, and the steps run in order: death, search,
 * install, respawn, cleanup.
 */
package dev.jaltelio.randrspwn;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;

import io.papermc.paper.event.player.AsyncPlayerSpawnLocationEvent;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;

/**
 * Acts as both the plugin and its own event listener, so every handler below reads the
 * configuration, world and marker key set in onEnable.
 */
public final class RandomRespawnPlugin extends JavaPlugin implements Listener {
    /**
     * Marker values have the form kind plus block key, such as "bed:" + blockLocationKey(...). The
     * "temporary:" kind marks a respawn point this plugin installed itself and must remove later.
     */
    private static final String TEMPORARY_MARKER_PREFIX = "temporary:";

    /**
     * Implemented by SpawnSearch. Its cancel completes the search's future so that waiting
     * callbacks finish.
     */
    private interface CancellableOperation {
        void cancel();
    }

    /**
     * NONE means no usable personal respawn. BED, ANCHOR and CUSTOM mean the stored point matches
     * a marker of that kind, and UNKNOWN means a point with no matching marker. FORCE is passed in
     * when personal spawns are not preserved.
     */
    private enum RespawnKind { NONE, BED, ANCHOR, CUSTOM, UNKNOWN, FORCE }

    /**
     * Result of inspecting a bed or anchor block. Only INVALID lets a random search replace it.
     */
    private enum PersonalRespawnStatus { VALID, INVALID, UNKNOWN }

    /**
     * At most one search per player between death and respawn. Entries are removed by onRespawn,
     * cancelPendingSearch, or removePendingSearch, which only removes the exact search it is
     * given.
     */
    private final ConcurrentMap<UUID, SpawnSearch> pendingDeathOperations = new ConcurrentHashMap<>();
    /**
     * Holds every search, including first-join searches that have no player, until its future
     * completes. onDisable cancels them through this set, and cancelPendingSearch uses it to find
     * searches already dropped from pendingDeathOperations.
     */
    private final Set<SpawnSearch> activeSearches = ConcurrentHashMap.newKeySet();
    /**
     * Player ids with an interrupted-cleanup task queued, so repeated joins or reloads queue at
     * most one such task per player.
     */
    private final Set<UUID> interruptedCleanupPlayers = ConcurrentHashMap.newKeySet();
    private SpawnConfiguration configuration;
    private SpawnPointGenerator pointGenerator;
    private World respawnWorld;
    /**
     * Key in the player's persistent data container under which the marker string is stored. It
     * survives restarts, which lets leftovers from earlier loads be found.
     */
    private NamespacedKey personalRespawnMarker;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Must run before resolveRespawnWorld, which reads the configured world name.
        configuration = SpawnConfiguration.load(this);
        pointGenerator = new SpawnPointGenerator(new Random());
        personalRespawnMarker = new NamespacedKey(this, "personal-respawn");
        respawnWorld = resolveRespawnWorld();
        if (respawnWorld == null) {
            getLogger().severe("No world is available for randomized respawns; disabling.");
            // The return keeps listeners unregistered, so the handlers can rely on respawnWorld
            // being non-null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getServer().getPluginManager().registerEvents(this, this);
        try {
            // Players already online when the plugin loads get no join event, so their leftover
            // temporary respawns are checked here on the global region thread.
            getServer().getGlobalRegionScheduler().execute(this, () ->
                    getServer().getOnlinePlayers().forEach(this::scheduleInterruptedTemporaryCleanup));
        } catch (Throwable exception) {
            getLogger().warning("Could not schedule cleanup for temporary respawn locations from a previous load.");
        }
        getLogger().info("Enabled for world '" + respawnWorld.getName() + "' with a "
                + configuration.radius() + " block " + configuration.centerMode().name().toLowerCase() + " radius.");
    }

    @Override
    public void onDisable() {
        // cancel completes each future with null, which fires the completion callbacks. A
        // temporary respawn still set stays behind with its marker, and the next join clears it.
        pendingDeathOperations.values().forEach(SpawnSearch::cancel);
        pendingDeathOperations.clear();
        activeSearches.forEach(SpawnSearch::cancel);
        activeSearches.clear();
        interruptedCleanupPlayers.clear();
    }

    /**
     * Runs off the main thread and blocks it while searching, so only new players are affected,
     * and only when first-join randomizing is enabled.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onAsyncSpawn(final AsyncPlayerSpawnLocationEvent event) {
        if (!configuration.randomizeFirstJoin() || !event.isNewPlayer()) {
            return;
        }

        try {
            // join is bounded by searchTimeoutMillis, because registerSearch applies orTimeout and
            // findRandomLocation maps that timeout to null.
            final Location destination = findRandomLocation().join();
            if (destination != null) {
                // A null result (no safe spot within maxAttempts, or a timeout) leaves the vanilla
                // first-join location.
                event.setSpawnLocation(destination);
            }
        } catch (final RuntimeException exception) {
            getLogger().warning("First-join random spawn search failed; using the vanilla spawn location.");
        }
    }

    /**
     * Records how the player's respawn point was set, so that onDeath can later tell a bed, anchor
     * or custom point apart from one with no known origin.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawnSet(final PlayerSetSpawnEvent event) {
        Player player = event.getPlayer();
        Location location = event.getLocation();
        // A cleared respawn point also clears the marker. As a result, hasNoPersonalRespawn later
        // sees both as absent.
        if (location == null) {
            player.getPersistentDataContainer().remove(personalRespawnMarker);
            return;
        }
        // Spawn updates caused by respawning leave the existing marker as it is, including a
        // temporary one.
        if (event.getCause() == PlayerSetSpawnEvent.Cause.PLAYER_RESPAWN) {
            return;
        }

        String key = blockLocationKey(location);
        if (key == null) {
            player.getPersistentDataContainer().remove(personalRespawnMarker);
            return;
        }

        // For example, a bed at block (10, 64, -5) is stored as "bed:<worldUID>:10:64:-5". Any
        // other cause, including a plugin call, is stored as "custom:". If installCandidate's own
        // setRespawnLocation fires this event, its temporary marker is written afterwards and
        // replaces this one.
        final String kind = switch (event.getCause()) {
            case BED -> "bed:";
            case RESPAWN_ANCHOR -> "anchor:";
            default -> "custom:";
        };
        player.getPersistentDataContainer().set(personalRespawnMarker, PersistentDataType.STRING, kind + key);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(final PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID playerId = player.getUniqueId();
        // A new death supersedes any search or temporary spawn still tracked for this player.
        cancelPendingSearch(playerId, player);

        Location configuredLocation;
        try {
            // With false, the stored point is read without validating the block. If the read
            // fails, no search starts and vanilla respawn applies unchanged.
            configuredLocation = player.getRespawnLocation(false);
        } catch (final Throwable exception) {
            return;
        }
        String configuredKey = blockLocationKey(configuredLocation);
        String personalMarker = player.getPersistentDataContainer().get(personalRespawnMarker, PersistentDataType.STRING);
        // A temporary marker here means a cleanup from an earlier death did not finish. If its key
        // no longer matches the stored point, something else replaced the point: the stale marker
        // is dropped and the point is classified without it. If it still matches, the plugin
        // clears its own leftover point, and the player is then treated as having none.
        if (isTemporaryMarker(personalMarker)) {
            String temporaryKey = personalMarker.substring(TEMPORARY_MARKER_PREFIX.length());
            if (!Objects.equals(temporaryKey, configuredKey)) {
                player.getPersistentDataContainer().remove(personalRespawnMarker);
                personalMarker = null;
            } else {
                try {
                    // Remove our own temporary spawn left over from an earlier death.
                    player.setRespawnLocation(null, false);
                    configuredLocation = null;
                    configuredKey = null;
                    personalMarker = null;
                } catch (final Throwable exception) {
                    // If the leftover cannot be cleared, the death is left entirely to vanilla.
                    return;
                }
            }
        }

        // Example: stored key K with marker "anchor:K" gives ANCHOR. A stored key with marker
        // "bed:" plus some other key gives UNKNOWN.
        RespawnKind kind = classifyRespawnKind(configuredLocation, configuredKey, personalMarker);
        if (!configuration.preservePersonalSpawn()) {
            // With preservation off, every death gets a search regardless of the player's bed,
            // anchor or custom point.
            scheduleFallbackRespawn(player, RespawnKind.FORCE, configuredLocation, configuredKey, personalMarker);
            return;
        }

        // NONE searches at once, while BED and ANCHOR first check whether the block still works.
        // CUSTOM and UNKNOWN fall into the empty default, so no search starts and those respawns
        // stay untouched.
        switch (kind) {
            case NONE -> scheduleFallbackRespawn(player, kind, configuredLocation, configuredKey, personalMarker);
            case BED, ANCHOR -> scheduleFallbackRespawn(player, kind, configuredLocation, configuredKey, personalMarker);
            case FORCE -> throw new IllegalStateException("FORCE is only selected by configuration.");
            default -> {
            }
        }
    }

    /**
     * HIGHEST priority lets this run after most other plugins choose a location. It reads the
     * search result without waiting, so a search still running at respawn changes nothing.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(final PlayerRespawnEvent event) {
        if (event.getRespawnReason() != PlayerRespawnEvent.RespawnReason.DEATH) {
            return;
        }

        UUID playerId = event.getPlayer().getUniqueId();
        // Removing the entry here means a later death or quit cannot find this search in the map.
        // cancelPendingSearch falls back to activeSearches for that case.
        final SpawnSearch search = pendingDeathOperations.remove(playerId);
        if (search == null) {
            return;
        }

        try {
            Location destination = completedCandidate(search);
            // If our temporary point is still installed and unchanged, the random destination is
            // used outright. Otherwise shouldOverride decides whether vanilla's choice may be
            // replaced.
            boolean temporaryRespawnOwned = search.temporaryRespawnInstalled.get()
                    && temporaryRespawnMatches(search, event.getPlayer());
            if (destination != null && (temporaryRespawnOwned || search.shouldOverride(event))) {
                event.setRespawnLocation(destination);
            }
        } catch (RuntimeException exception) {
            getLogger().warning("Could not apply a randomized respawn location for " + event.getPlayer().getName() + ".");
        } finally {
            // An installed temporary point must outlive this event until the player is alive, so
            // the cleanup is scheduled instead of cancelling now. That cleanup cancels the search
            // when done.
            if (search.temporaryRespawnInstalled.get()) {
                scheduleTemporaryCleanup(search);
            } else {
                search.cancel();
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        // Clears a temporary respawn left behind if its cleanup never ran.
        scheduleInterruptedTemporaryCleanup(event.getPlayer());
    }

    /**
     * Ends the player's search on quit. A temporary point whose cleanup cannot run is found again
     * by the join-time cleanup.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        cancelPendingSearch(event.getPlayer().getUniqueId(), event.getPlayer());
    }

    /**
     * Looks in the pending map first, then in active searches, for one that was already taken out
     * of the map but is still waiting on cleanup. Only the first active match is used.
     */
    private void cancelPendingSearch(final UUID playerId, Player player) {
        SpawnSearch search = pendingDeathOperations.remove(playerId);
        if (search == null) {
            for (SpawnSearch activeSearch : activeSearches) {
                if (Objects.equals(activeSearch.playerId, playerId)) {
                    search = activeSearch;
                    break;
                }
            }
        }
        if (search != null) {
            // The cleanup task checks only temporaryRespawnInstalled, not cancelled, so it still
            // removes the temporary point after the cancel below.
            if (search.temporaryRespawnInstalled.get()) {
                scheduleTemporaryCleanup(search);
            }
            search.cancel();
        }
    }

    /**
     * Clears a temporary respawn point whose owning search is gone, for example after a restart or
     * reload. It runs one tick later on the player's own scheduler.
     */
    private void scheduleInterruptedTemporaryCleanup(Player player) {
        UUID playerId = player.getUniqueId();
        // add returns false while a task is already queued for this player.
        if (!interruptedCleanupPlayers.add(playerId)) {
            return;
        }
        try {
            ScheduledTask scheduled = player.getScheduler().runDelayed(this, ignored -> {
                // The id is released first so that the reschedule below can queue a new task.
                interruptedCleanupPlayers.remove(playerId);
                String currentMarker = player.getPersistentDataContainer().get(
                        personalRespawnMarker, PersistentDataType.STRING);
                if (!isTemporaryMarker(currentMarker)) {
                    return;
                }
                // While the player is still dead, the temporary point may be what vanilla is about
                // to use. The check therefore repeats every tick until the player is alive.
                if (isAwaitingRespawn(player)) {
                    scheduleInterruptedTemporaryCleanup(player);
                    return;
                }

                String temporaryKey = currentMarker.substring(TEMPORARY_MARKER_PREFIX.length());
                // Example: marker "temporary:W:5:70:5" but stored point W:9:70:9 means the point
                // was changed elsewhere. Only the marker is dropped, and the point is kept.
                if (!Objects.equals(temporaryKey, blockLocationKey(player.getRespawnLocation(false)))) {
                    player.getPersistentDataContainer().remove(personalRespawnMarker);
                    return;
                }
                player.setRespawnLocation(null, false);
                player.getPersistentDataContainer().remove(personalRespawnMarker);
            }, () -> interruptedCleanupPlayers.remove(playerId), 1L);
            // A null task means nothing was scheduled. The id is released so that a later join can
            // try again.
            if (scheduled == null) {
                interruptedCleanupPlayers.remove(playerId);
            }
        } catch (Throwable exception) {
            interruptedCleanupPlayers.remove(playerId);
        }
    }

    private void removePendingSearch(final SpawnSearch search) {
        if (search.playerId != null) {
            // The two-argument remove only removes when the mapped value is this exact search, so
            // a newer search for the same player is not dropped. First-join searches have no id
            // and are never in the map.
            pendingDeathOperations.remove(search.playerId, search);
        }
    }

    private RespawnKind classifyRespawnKind(Location location, String key, String marker) {
        // Without a stored point, or one in an unknown world, the player has no personal respawn.
        if (location == null || key == null) {
            return RespawnKind.NONE;
        }
        if (isTemporaryMarker(marker)) {
            return RespawnKind.NONE;
        }
        // The marker must name exactly the same block as the stored point. A marker left from an
        // older point therefore falls through to UNKNOWN.
        if (Objects.equals(marker, "custom:" + key)) {
            return RespawnKind.CUSTOM;
        }
        if (Objects.equals(marker, "bed:" + key)) {
            return RespawnKind.BED;
        }
        if (Objects.equals(marker, "anchor:" + key)) {
            return RespawnKind.ANCHOR;
        }
        return RespawnKind.UNKNOWN;
    }

    private Location completedCandidate(SpawnSearch search) {
        // Non-blocking. A search that is still running, timed out or failed gives null here, and
        // so does a cancelled one, because cancel completes it with null.
        if (!search.result.isDone() || search.result.isCompletedExceptionally() || search.result.isCancelled()) {
            return null;
        }
        return search.result.getNow(null);
    }

    private void scheduleFallbackRespawn(Player player, RespawnKind kind, Location deathRespawnLocation, String deathRespawnKey, String deathRespawnMarker) {
        SpawnSearch search = new SpawnSearch(player, kind, deathRespawnLocation, deathRespawnKey, deathRespawnMarker);
        // Replacing an older entry cancels it, so each player has one pending search.
        SpawnSearch previous = pendingDeathOperations.put(player.getUniqueId(), search);
        if (previous != null) {
            previous.cancel();
        }
        registerSearch(search);
        // A found destination is handed to installCandidate. A null result or an error, such as
        // the timeout, ends the search and vanilla respawn applies.
        search.result.whenComplete((destination, error) -> {
            if (destination != null && error == null) {
                installCandidate(search, destination);
                return;
            }
            removePendingSearch(search);
            search.cancel();
        });
        // A bed or anchor is checked first, and a random search starts only if that block is found
        // unusable.
        if (kind == RespawnKind.BED || kind == RespawnKind.ANCHOR) {
            validatePersonalRespawn(search);
        } else {
            scheduleCandidateSearch(search);
        }
    }

    /**
     * Used only when our temporary point is not in place at respawn, and decides whether the
     * random destination may replace vanilla's choice.
     */
    private boolean shouldOverride(SpawnSearch search, final PlayerRespawnEvent event) {
        if (event.getRespawnReason() != PlayerRespawnEvent.RespawnReason.DEATH) {
            return false;
        }
        if (search.kind == RespawnKind.FORCE) {
            return true;
        }
        if (search.kind == RespawnKind.NONE) {
            // If the respawn point or marker changed after death, for example the player was given
            // a new spawn, vanilla's choice is kept.
            if (hasPersonalRespawnChanged(search, event.getPlayer())) {
                return false;
            }
            // Leave bed and anchor respawns alone.
            return !event.isBedSpawn() && !event.isAnchorSpawn();
        }
        if (search.kind == RespawnKind.BED || search.kind == RespawnKind.ANCHOR) {
            // A bed or anchor still reported as valid is respected; a missing block is only replaced when the
            // respawn state is unchanged since death or no personal respawn remains.
            if (event.isMissingRespawnBlock() && !event.isBedSpawn() && !event.isAnchorSpawn()) {
                // Example: the player died with marker "bed:K" and the bed was then broken. The
                // event reports a missing block, and the override applies if the stored key and
                // marker are still K and "bed:K", or both are now cleared.
                return respawnStateMatches(search, event.getPlayer()) || hasNoPersonalRespawn(event.getPlayer());
            }
            return false;
        }
        return false;
    }

    private boolean hasPersonalRespawnChanged(SpawnSearch search, Player player) {
        return !respawnStateMatches(search, player);
    }

    /**
     * Both the stored point and the marker must be absent. Any failure counts as a spawn still
     * present, so vanilla is kept.
     */
    private boolean hasNoPersonalRespawn(Player player) {
        try {
            return player.getRespawnLocation(false) == null
                    && player.getPersistentDataContainer().get(personalRespawnMarker, PersistentDataType.STRING) == null;
        } catch (final Throwable exception) {
            return false;
        }
    }

    /**
     * Compares the current stored point and marker with the copies taken at death. Both must be
     * equal, and two nulls count as equal. A failure returns false, which blocks both installation
     * and override.
     */
    private boolean respawnStateMatches(SpawnSearch search, Player player) {
        try {
            Location currentLocation = player.getRespawnLocation(false);
            String currentKey = blockLocationKey(currentLocation);
            String currentMarker = player.getPersistentDataContainer().get(personalRespawnMarker, PersistentDataType.STRING);
            return Objects.equals(search.deathRespawnKey, currentKey) && Objects.equals(search.deathRespawnMarker, currentMarker);
        } catch (final Throwable exception) {
            return false;
        }
    }

    private boolean isTemporaryMarker(String marker) {
        return marker != null && marker.startsWith(TEMPORARY_MARKER_PREFIX);
    }

    /**
     * Ownership needs both the "temporary:" marker for this search's key and a stored point at
     * that same block.
     */
    private boolean temporaryRespawnMatches(SpawnSearch search, Player player) {
        try {
            String currentMarker = player.getPersistentDataContainer().get(personalRespawnMarker, PersistentDataType.STRING);
            return Objects.equals(TEMPORARY_MARKER_PREFIX + search.temporaryRespawnKey, currentMarker)
                    && Objects.equals(search.temporaryRespawnKey, blockLocationKey(player.getRespawnLocation(false)));
        } catch (final Throwable exception) {
            return false;
        }
    }

    private CompletableFuture<Location> findRandomLocation() {
        // A first-join search has no player and no death state, so it is never put in
        // pendingDeathOperations and never installed as a respawn point.
        final SpawnSearch search = new SpawnSearch(null, RespawnKind.NONE, null, null, null);
        registerSearch(search);
        // Completion of any kind marks the search cancelled, so late chunk callbacks stop.
        search.result.whenComplete((location, error) -> search.cancel());
        scheduleCandidateSearch(search);
        // A TimeoutException or other failure becomes null, so join() in onAsyncSpawn gets null
        // instead of throwing.
        return search.result.handle((location, error) -> error == null ? location : null);
    }

    private void registerSearch(final SpawnSearch search) {
        activeSearches.add(search);
        // Any completion, whether a location, null, a timeout or a cancel, takes the search out of
        // the active set.
        search.result.whenComplete((location, error) -> activeSearches.remove(search));
        // orTimeout completes the same future with a TimeoutException if nothing finished within
        // searchTimeoutMillis. The callback then drops the pending entry and marks the search
        // cancelled.
        search.result.orTimeout(configuration.searchTimeoutMillis(), TimeUnit.MILLISECONDS)
                .whenComplete((location, error) -> {
                    if (error != null) {
                        removePendingSearch(search);
                        search.cancel();
                    }
                });
    }

    private void scheduleCandidateSearch(final SpawnSearch search) {
        // Guards against starting after a cancel or after the validation step has already settled
        // the result.
        if (search.cancelled.get() || search.result.isDone()) {
            return;
        }
        try {
            getServer().getGlobalRegionScheduler().execute(this, search::begin);
        } catch (final Throwable exception) {
            // If scheduling fails, the search ends with null at once instead of waiting for the
            // timeout.
            search.complete(null);
        }
    }

    /**
     * Loads the chunk of the stored bed or anchor asynchronously. The block is then inspected on
     * the region thread that owns that chunk, and the decision is passed to the player's own
     * scheduler.
     */
    private void validatePersonalRespawn(final SpawnSearch search) {
        Location location = search.deathRespawnLocation;
        if (location == null || location.getWorld() == null) {
            search.complete(null);
            return;
        }
        World world = location.getWorld();
        // Block to chunk coordinate by arithmetic shift: x = 37 gives chunk 2, and x = -5 gives
        // chunk -1.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        final CompletableFuture<Chunk> chunkFuture;
        try {
            chunkFuture = world.getChunkAtAsync(chunkX, chunkZ, configuration.generateChunks());
        } catch (final Throwable exception) {
            search.complete(null);
            return;
        }
        chunkFuture.whenComplete((chunk, error) -> {
            if (search.cancelled.get() || search.result.isDone()) {
                return;
            }
            // An unloaded or ungenerated chunk cannot be judged. Completing with null keeps the
            // player's own spawn and starts no random search.
            if (error != null || chunk == null || !chunk.isGenerated()) {
                search.complete(null);
                return;
            }
            try {
                getServer().getRegionScheduler().execute(this, world, chunkX, chunkZ, () -> {
                    if (search.cancelled.get() || search.result.isDone()) {
                        return;
                    }
                    try {
                        PersonalRespawnStatus status = inspectPersonalRespawn(location);
                        schedulePersonalValidationDecision(search, status);
                    } catch (final Throwable exception) {
                        search.complete(null);
                    }
                });
            } catch (final Throwable exception) {
                search.complete(null);
            }
        });
    }

    /**
     * Makes the final choice on the player's thread one tick later. The player's state is read
     * there rather than on the region thread.
     */
    private void schedulePersonalValidationDecision(final SpawnSearch search, final PersonalRespawnStatus status) {
        if (search.cancelled.get() || search.result.isDone()) {
            return;
        }
        try {
            boolean scheduled = search.player.getScheduler().execute(this, () -> {
                if (search.cancelled.get() || search.result.isDone()) {
                    return;
                }
                // If the player has already respawned, or the respawn point or marker changed
                // since death, no random spot is searched for.
                if (!isAwaitingRespawn(search.player) || !respawnStateMatches(search, search.player)) {
                    search.complete(null);
                } else if (status != PersonalRespawnStatus.INVALID) {
                    // The respawn state is rechecked on the player's thread; a spawn that is still valid or
                    // cannot be judged keeps priority over a random location.
                    search.complete(null);
                } else {
                    scheduleCandidateSearch(search);
                }
            }, () -> search.complete(null), 1L);
            if (!scheduled) {
                search.complete(null);
            }
        } catch (final Throwable exception) {
            search.complete(null);
        }
    }

    /**
     * Judges the block at the stored point. UNKNOWN is returned for custom dimensions, and INVALID
     * for anything that is neither a working anchor nor a working bed.
     */
    private PersonalRespawnStatus inspectPersonalRespawn(final Location location) {
        World world = location.getWorld();
        if (world == null) {
            return PersonalRespawnStatus.UNKNOWN;
        }
        Block respawnBlock = world.getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        Material type = respawnBlock.getType();
        if (world.getEnvironment() == World.Environment.CUSTOM) {
            return PersonalRespawnStatus.UNKNOWN;
        }

        // An anchor counts only in the nether, with at least one charge and room for a player
        // beside or above it.
        if (type == Material.RESPAWN_ANCHOR) {
            if (world.getEnvironment() != World.Environment.NETHER) {
                return PersonalRespawnStatus.INVALID;
            }
            final RespawnAnchor anchor = (RespawnAnchor) respawnBlock.getBlockData();
            if (anchor.getCharges() <= 0) {
                return PersonalRespawnStatus.INVALID;
            }
            return hasRespawnSpaceAroundAnchor(respawnBlock) ? PersonalRespawnStatus.VALID : PersonalRespawnStatus.INVALID;
        }

        // A missing bed lands here, because the block is no longer in the BEDS tag. A bed is then
        // valid only in the overworld.
        if (!Tag.BEDS.isTagged(type)) {
            return PersonalRespawnStatus.INVALID;
        }
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return PersonalRespawnStatus.INVALID;
        }

        Bed bedData = (Bed) respawnBlock.getBlockData();
        BlockFace facing = bedData.getFacing();
        // The head half is one block in the facing direction from the foot. Example: a foot at (0,
        // 64, 0) facing NORTH has its head at (0, 64, -1).
        Block head = bedData.getPart() == Bed.Part.HEAD ? respawnBlock : respawnBlock.getRelative(facing);
        Block foot = bedData.getPart() == Bed.Part.FOOT ? respawnBlock : respawnBlock.getRelative(facing.getOppositeFace());
        // Both halves must still be beds. A bed with one half removed counts as invalid.
        if (!Tag.BEDS.isTagged(head.getType()) || !Tag.BEDS.isTagged(foot.getType())) {
            return PersonalRespawnStatus.INVALID;
        }

        // Look for a free spot beside either half of the bed.
        for (Block bedPart : new Block[]{head, foot}) {
            for (BlockFace candidateFace : new BlockFace[]{BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
                Block feet = bedPart.getRelative(candidateFace);
                Block headSpace = feet.getRelative(BlockFace.UP);
                // Each of the up to eight horizontal neighbours needs two clear blocks, feet and
                // head. The first match ends the search.
                if (isRespawnSpaceClear(feet) && isRespawnSpaceClear(headSpace)) {
                    return PersonalRespawnStatus.VALID;
                }
            }
        }
        return PersonalRespawnStatus.INVALID;
    }

    private boolean hasRespawnSpaceAroundAnchor(final Block anchor) {
        // Standing on the anchor itself needs no separate support check, because the anchor is the
        // floor.
        Block feet = anchor.getRelative(BlockFace.UP);
        if (isRespawnSpaceClear(feet) && isRespawnSpaceClear(feet.getRelative(BlockFace.UP))) {
            return true;
        }
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
            feet = anchor.getRelative(face);
            Block support = feet.getRelative(BlockFace.DOWN);
            // A side position also needs a solid, non-liquid block under it to stand on.
            if (support.getType().isSolid() && !support.isLiquid()
                    && isRespawnSpaceClear(feet) && isRespawnSpaceClear(feet.getRelative(BlockFace.UP))) {
                return true;
            }
        }
        return false;
    }

    private boolean isRespawnSpaceClear(final Block block) {
        // Example: a block in the configured unsafe set counts as blocked even if the player could
        // walk through it.
        return block.isPassable() && !block.isLiquid() && !configuration.unsafeMaterials().contains(block.getType());
    }

    /**
     * Called when a death search finds a spot. On the player's scheduler one tick later, it stores
     * the spot as the vanilla respawn point and marks it temporary, so the respawn event can use
     * it.
     */
    private void installCandidate(final SpawnSearch search, final Location destination) {
        if (search.cancelled.get() || search.player == null) {
            return;
        }
        String candidateKey = blockLocationKey(destination);
        // A destination without a world cannot be keyed or verified later, so the search is
        // dropped.
        if (candidateKey == null) {
            removePendingSearch(search);
            search.cancel();
            return;
        }
        try {
            boolean scheduled = search.player.getScheduler().execute(this, () -> {
                // The player must still be online and dead. Otherwise the respawn already happened
                // or no longer applies, and the search ends.
                if (search.cancelled.get() || !search.player.isOnline() || !isAwaitingRespawn(search.player)) {
                    removePendingSearch(search);
                    search.cancel();
                    return;
                }
                // Outside FORCE, the spot is installed only if the respawn point and marker are
                // exactly as they were at death.
                if (search.kind != RespawnKind.FORCE && !respawnStateMatches(search, search.player)) {
                    removePendingSearch(search);
                    search.cancel();
                    return;
                }
                try {
                    // Install the candidate as a temporary respawn and mark it so it can be cleaned up afterwards.
                    search.player.setRespawnLocation(destination, true);
                    // Reading the point back confirms the call took effect at the same block. If
                    // it differs, ownership is not claimed and nothing is marked temporary.
                    Location installed = search.player.getRespawnLocation(false);
                    if (!Objects.equals(candidateKey, blockLocationKey(installed))) {
                        removePendingSearch(search);
                        search.cancel();
                        return;
                    }
                    // The marker is written after setRespawnLocation, so it overwrites any marker
                    // that call produced through onSpawnSet.
                    String temporaryMarker = TEMPORARY_MARKER_PREFIX + candidateKey;
                    search.player.getPersistentDataContainer().set(
                            personalRespawnMarker,
                            PersistentDataType.STRING,
                            temporaryMarker
                    );
                    search.temporaryRespawnKey = candidateKey;
                    search.temporaryRespawnInstalled.set(true);
                    // The cleanup polls every tick while the player is dead, so scheduling it now
                    // is correct even though the respawn has not happened yet.
                    scheduleTemporaryCleanup(search);
                } catch (final Throwable exception) {
                    removePendingSearch(search);
                    search.cancel();
                }
            }, () -> {
                removePendingSearch(search);
                search.cancel();
            }, 1L);
            if (!scheduled) {
                removePendingSearch(search);
                search.cancel();
            }
        } catch (final Throwable exception) {
            removePendingSearch(search);
            search.cancel();
        }
    }

    private boolean isAwaitingRespawn(final Player player) {
        try {
            // A player counts as awaiting respawn while online and either dead or at zero or lower
            // health. Failures count as not awaiting, which aborts the callers.
            return player.isOnline() && (player.isDead() || player.getHealth() <= 0.0D);
        } catch (final Throwable exception) {
            return false;
        }
    }

    /**
     * Removes the temporary point once the player is alive again. The compareAndSet keeps at most
     * one queued cleanup per search.
     */
    private void scheduleTemporaryCleanup(final SpawnSearch search) {
        if (!search.temporaryRespawnInstalled.get() || search.player == null || !search.cleanupScheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            ScheduledTask scheduled = search.player.getScheduler().runDelayed(this, ignored -> {
                // The flag is reset first so that the reschedule below passes the compareAndSet.
                search.cleanupScheduled.set(false);
                if (!search.temporaryRespawnInstalled.get()) {
                    return;
                }
                // While the player is still dead, the temporary point is still needed, so the
                // check repeats each tick.
                if (isAwaitingRespawn(search.player)) {
                    scheduleTemporaryCleanup(search);
                    return;
                }
                clearTemporaryRespawn(search, search.player);
                removePendingSearch(search);
                search.cancel();
            }, () -> {
                search.cleanupScheduled.set(false);
                search.cancel();
            }, 1L);
            if (scheduled == null) {
                search.cleanupScheduled.set(false);
                search.cancel();
            }
        } catch (final Throwable exception) {
            search.cleanupScheduled.set(false);
            search.cancel();
        }
    }

    /**
     * Clears the point only while both it and its marker still name this search's block. Otherwise
     * it gives up ownership and leaves the point in place.
     */
    private void clearTemporaryRespawn(final SpawnSearch search, final Player player) {
        if (!search.temporaryRespawnInstalled.get()) {
            return;
        }
        try {
            Location currentLocation = player.getRespawnLocation(false);
            String currentKey = blockLocationKey(currentLocation);
            String currentMarker = player.getPersistentDataContainer().get(personalRespawnMarker, PersistentDataType.STRING);
            String expectedMarker = TEMPORARY_MARKER_PREFIX + search.temporaryRespawnKey;
            if (!Objects.equals(search.temporaryRespawnKey, currentKey) || !Objects.equals(expectedMarker, currentMarker)) {
                // The respawn point was changed elsewhere; leave it in place.
                search.temporaryRespawnInstalled.set(false);
                return;
            }
            // The marker is removed only after the point reads back as cleared. A point that
            // stayed set keeps its temporary marker, which onDeath and the join-time cleanup
            // recognize.
            player.setRespawnLocation(null, false);
            if (player.getRespawnLocation(false) == null) {
                player.getPersistentDataContainer().remove(personalRespawnMarker);
            }
        } catch (final Throwable exception) {
            // Preserve our ownership marker until the temporary vanilla spawn is definitely gone.
            search.cleanupScheduled.set(false);
            scheduleTemporaryCleanup(search);
            return;
        }
        search.temporaryRespawnInstalled.set(false);
    }

    /**
     * Tries, in order, the configured world name (skipped when blank), the server's respawn world,
     * then the first loaded world. It returns null only when no world is loaded.
     */
    private World resolveRespawnWorld() {
        if (!configuration.worldName().isBlank()) {
            World configuredWorld = getServer().getWorld(configuration.worldName());
            if (configuredWorld != null) {
                return configuredWorld;
            }
            getLogger().warning("Configured world '" + configuration.worldName() + "' was not found.");
        }

        World respawnWorld = getServer().getRespawnWorld();
        if (respawnWorld != null) {
            getLogger().warning("Using the server respawn world '" + respawnWorld.getName() + "' instead.");
            return respawnWorld;
        }

        if (!getServer().getWorlds().isEmpty()) {
            World fallback = getServer().getWorlds().get(0);
            getLogger().warning("Using first loaded world '" + fallback.getName() + "' instead.");
            return fallback;
        }
        return null;
    }

    /**
     * Keys a location by world UID and block coordinates. For example, (10.7, 64.0, -0.2) gives
     * "<uid>:10:64:-1" because coordinates are floored. Locations in the same block share a key,
     * and null or world-less locations give null.
     */
    private String blockLocationKey(final Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        return location.getWorld().getUID() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    /**
     * One search whose result future completes once, with a location, null for none or cancelled,
     * or a TimeoutException. It also records the death-time respawn state and whether it owns a
     * temporary point.
     */
    private final class SpawnSearch implements CancellableOperation {
        private final CompletableFuture<Location> result = new CompletableFuture<>();
        private final Player player;
        private final UUID playerId;
        private final RespawnKind kind;
        private final Location deathRespawnLocation;
        private final String deathRespawnKey;
        private final String deathRespawnMarker;
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final AtomicBoolean temporaryRespawnInstalled = new AtomicBoolean();
        private final AtomicBoolean cleanupScheduled = new AtomicBoolean();
        /**
         * Counts candidates across retries. Failed chunk loads and failed inspections each use up
         * one attempt.
         */
        private final AtomicInteger attempts = new AtomicInteger();
        /**
         * Set on the player's thread in installCandidate and read by cleanup and respawn code,
         * which is why it is volatile.
         */
        private volatile String temporaryRespawnKey;
        /**
         * Written in begin and read in tryNext, and both of these run on the global region
         * scheduler.
         */
        private double centerX;
        private double centerZ;

        private SpawnSearch(Player player, RespawnKind kind, Location deathRespawnLocation, String deathRespawnKey, String deathRespawnMarker) {
            this.player = player;
            this.playerId = player == null ? null : player.getUniqueId();
            this.kind = kind;
            // Cloned so that later changes to the caller's Location object cannot alter the point
            // checked for this search.
            this.deathRespawnLocation = deathRespawnLocation == null ? null : deathRespawnLocation.clone();
            this.deathRespawnKey = deathRespawnKey;
            this.deathRespawnMarker = deathRespawnMarker;
        }

        private boolean shouldOverride(final PlayerRespawnEvent event) {
            return RandomRespawnPlugin.this.shouldOverride(this, event);
        }

        private void begin() {
            // A disabled plugin or a settled search completes with null, so callers are never left
            // waiting.
            if (cancelled.get() || result.isDone() || !RandomRespawnPlugin.this.isEnabled()) {
                complete(null);
                return;
            }

            try {
                // The centre is the respawn world's spawn X and Z in WORLD_SPAWN mode, and the
                // origin otherwise.
                if (RandomRespawnPlugin.this.configuration.centerMode() == SpawnConfiguration.CenterMode.WORLD_SPAWN) {
                    Location worldSpawn = RandomRespawnPlugin.this.respawnWorld.getSpawnLocation();
                    centerX = worldSpawn.getX();
                    centerZ = worldSpawn.getZ();
                } else {
                    centerX = 0.0D;
                    centerZ = 0.0D;
                }
                tryNext();
            } catch (final Throwable exception) {
                complete(null);
            }
        }

        private void tryNext() {
            if (cancelled.get() || result.isDone() || !RandomRespawnPlugin.this.isEnabled()) {
                complete(null);
                return;
            }
            int attempt = attempts.incrementAndGet();
            // Example: with maxAttempts 3, attempts 1 to 3 proceed and the fourth completes with
            // null.
            if (attempt > RandomRespawnPlugin.this.configuration.maxAttempts()) {
                complete(null);
                return;
            }

            // tryNext runs only from begin or retry, and both run on global region tasks, so every
            // generator call is made from those tasks.
            SpawnPointGenerator.SpawnPoint point = RandomRespawnPlugin.this.pointGenerator.next(
                    centerX,
                    centerZ,
                    RandomRespawnPlugin.this.configuration.radius()
            );
            // Column to chunk by arithmetic shift: x = -1 is in chunk -1, and x = 16 is in chunk
            // 1.
            int chunkX = point.x() >> 4;
            int chunkZ = point.z() >> 4;
            loadCandidateChunk(point, chunkX, chunkZ);
        }

        /**
         * Loads the candidate chunk asynchronously, creating it only if generateChunks allows,
         * then inspects it on the region thread that owns that chunk.
         */
        private void loadCandidateChunk(final SpawnPointGenerator.SpawnPoint point, final int chunkX, final int chunkZ) {
            final CompletableFuture<Chunk> chunkFuture;
            try {
                chunkFuture = RandomRespawnPlugin.this.respawnWorld.getChunkAtAsync(
                        chunkX,
                        chunkZ,
                        RandomRespawnPlugin.this.configuration.generateChunks()
                );
            } catch (final Throwable exception) {
                // Try another candidate instead of leaving the search unresolved.
                retry();
                return;
            }

            chunkFuture.whenComplete((chunk, error) -> {
                if (cancelled.get() || result.isDone() || !RandomRespawnPlugin.this.isEnabled()) {
                    complete(null);
                    return;
                }
                // A failed or empty load uses up an attempt instead of ending the whole search.
                if (error != null || chunk == null) {
                    retry();
                    return;
                }
                try {
                    RandomRespawnPlugin.this.getServer().getRegionScheduler().execute(
                            RandomRespawnPlugin.this,
                            RandomRespawnPlugin.this.respawnWorld,
                            chunkX,
                            chunkZ,
                            () -> {
                                try {
                                    inspect(point, chunk);
                                } catch (final Throwable exception) {
                                    retry();
                                }
                            }
                    );
                } catch (final Throwable exception) {
                    retry();
                }
            });
        }

        private void inspect(final SpawnPointGenerator.SpawnPoint point, final Chunk chunk) {
            if (cancelled.get() || result.isDone() || !RandomRespawnPlugin.this.isEnabled()) {
                complete(null);
                return;
            }
            // A chunk that loaded without being generated has no terrain to judge.
            if (!chunk.isGenerated()) {
                // Only fully generated chunks are inspected; otherwise try another candidate.
                retry();
                return;
            }

            // The heightmap ignores leaves, so the support is the ground under a tree. Leaves
            // above it are not passable and fail the clearance check.
            Block support = RandomRespawnPlugin.this.respawnWorld.getHighestBlockAt(
                    point.x(),
                    point.z(),
                    HeightMap.MOTION_BLOCKING_NO_LEAVES
            );
            int feetY = support.getY() + 1;
            // Both feet and head must fit inside the world's height. Example: with maxHeight 320
            // and support at 318, feetY is 319 and the head would be at 320, so this candidate is
            // retried.
            if (feetY < RandomRespawnPlugin.this.respawnWorld.getMinHeight()
                    || feetY + 1 >= RandomRespawnPlugin.this.respawnWorld.getMaxHeight()) {
                retry();
                return;
            }

            Block feet = RandomRespawnPlugin.this.respawnWorld.getBlockAt(point.x(), feetY, point.z());
            Block head = RandomRespawnPlugin.this.respawnWorld.getBlockAt(point.x(), feetY + 1, point.z());
            if (!isSafe(support, feet, head)) {
                retry();
                return;
            }

            // The destination is centred in the block, with a random yaw from 0 to 360 and level
            // pitch.
            Location destination = new Location(
                    RandomRespawnPlugin.this.respawnWorld,
                    point.x() + 0.5D,
                    feetY,
                    point.z() + 0.5D,
                    ThreadLocalRandom.current().nextFloat() * 360.0F,
                    0.0F
            );
            if (!RandomRespawnPlugin.this.respawnWorld.getWorldBorder().isInside(destination)) {
                retry();
                return;
            }

            // A 0.6 by 1.8 block box, the size of a standing player, catches partial blocks that
            // the per-block checks let through.
            BoundingBox playerBox = new BoundingBox(
                    destination.getX() - 0.3D,
                    destination.getY(),
                    destination.getZ() - 0.3D,
                    destination.getX() + 0.3D,
                    destination.getY() + 1.8D,
                    destination.getZ() + 0.3D
            );
            if (RandomRespawnPlugin.this.respawnWorld.hasCollisionsIn(playerBox)) {
                retry();
                return;
            }
            complete(destination);
        }

        private boolean isSafe(final Block support, final Block feet, final Block head) {
            Material supportType = support.getType();
            // The floor must be solid, not liquid and not in the unsafe set.
            if (!supportType.isSolid() || support.isLiquid() || isUnsafe(supportType)) {
                return false;
            }
            return isClear(feet) && isClear(head);
        }

        private boolean isClear(final Block block) {
            return block.isPassable() && !block.isLiquid() && !isUnsafe(block.getType());
        }

        private boolean isUnsafe(final Material material) {
            return RandomRespawnPlugin.this.configuration.unsafeMaterials().contains(material);
        }

        /**
         * Retries go through the global scheduler, so the next attempt runs on the same thread as
         * begin, whatever thread the chunk callback used.
         */
        private void retry() {
            if (cancelled.get() || result.isDone() || !RandomRespawnPlugin.this.isEnabled()) {
                complete(null);
                return;
            }
            try {
                RandomRespawnPlugin.this.getServer().getGlobalRegionScheduler().execute(RandomRespawnPlugin.this, this::tryNext);
            } catch (final Throwable exception) {
                complete(null);
            }
        }

        private void complete(final Location location) {
            // Only the first completion counts. Later calls, including ones after a cancel or
            // timeout, have no effect.
            result.complete(location);
        }

        @Override
        public void cancel() {
            // Completing with null here wakes every completion callback exactly once. A temporary
            // respawn point is not touched, because clearing it is left to the cleanup task.
            if (cancelled.compareAndSet(false, true)) {
                result.complete(null);
            }
        }
    }
}
