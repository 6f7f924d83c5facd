/*
 * Starts a server in a per-test folder, loads RandomRespawn from the compiled classes, and drives
 * it only through host steps such as joining, killing, respawning and setting spawns, then checks
 * where players end up and what the plug-in logged. Plug-in work runs on the server's tick thread
 * while the test runs on its own thread, so results are polled: await spins until a condition
 * holds or ten seconds pass, and awaitTicks waits for a number of ticks. A filter installed before
 * each test copies the plug-in's log records into a list, and teardown removes it and stops every
 * server the test created. A pending temporary respawn shows as a personal-respawn string in the
 * player's persistent data that starts with "temporary:".
 */
package dev.jaltelio.randrspwn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the stand-in server in a temporary folder, loads the plug-in from the build's
 * classes as the start example loads the jar, and drives it only through the server's host steps.
 */
class RandomRespawnPluginTest {
    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    private static final Path CLASSES = Path.of("target", "classes");
    /**
     * Logger.getLogger returns the same Logger object for the same name, so a filter set here sees
     * whatever is logged under "RandomRespawn".
     */
    private static final Logger PLUGIN_LOGGER = Logger.getLogger("RandomRespawn");
    /**
     * A player standing on the flat ground has its feet one block above the top layer at
     * World.GROUND_Y.
     */
    private static final int FEET_Y = World.GROUND_Y + 1;

    /**
     * JUnit gives each test a fresh directory, so every server's plugins folder and config.yml
     * start out empty.
     */
    @TempDir
    Path folder;
    /**
     * Holds every server built through server(...), including extra ones a test makes beside the
     * one from start, so stop can shut them all down.
     */
    private final List<Server> servers = new ArrayList<>();
    /**
     * Copy-on-write because records may be added from the tick thread or a joining thread while
     * the test thread reads the list; each entry is the level name, a space and the raw message.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Set by start, so these refer to the most recently started server, its "world" and its
     * plug-in.
     */
    private Server server;
    private World world;
    private JavaPlugin plugin;

    @BeforeEach
    void listen() {
        // The filter only records: it returns the result of add, which is true for this list, so
        // every record still reaches the logger's handlers.
        PLUGIN_LOGGER.setFilter(record -> log.add(record.getLevel() + " " + record.getMessage()));
    }

    @AfterEach
    void stop() {
        // The logger outlives this test instance, so a filter left in place would keep writing
        // into an old test's list.
        PLUGIN_LOGGER.setFilter(null);
        servers.forEach(Server::stop);
    }

    /** A server with an overworld named "world" and the plug-in enabled with these config.yml lines. */
    private void start(final String... config) throws IOException {
        // Numbering by the servers created so far keeps a second start in the same test in its own
        // folder, e.g. server0 and then server1 in the border test.
        server = server("server" + servers.size(), config);
        // The world exists before the plug-in loads, so enabling can find "world".
        world = server.createWorld("world", World.Environment.NORMAL);
        plugin = server.loadPlugin(CLASSES);
    }

    private Server server(final String name, final String... config) throws IOException {
        final Server created = new Server(folder.resolve(name));
        servers.add(created);
        // With no lines nothing is written, and the plug-in starts from its own defaults and saves
        // config.yml itself.
        if (config.length > 0) {
            final Path file = created.getPluginsFolder().resolve("RandomRespawn").resolve("config.yml");
            Files.createDirectories(file.getParent());
            // Each argument becomes one YAML line, e.g. "radius: 0".
            Files.writeString(file, String.join("\n", config));
        }
        return created;
    }

    private static void await(final BooleanSupplier condition) {
        // Ten seconds in nanoseconds; nanoTime is monotonic, so clock changes cannot shorten or
        // extend the wait.
        final long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("Condition not met within 10 s.");
            }
            try {
                Thread.sleep(10L);
            } catch (final InterruptedException exception) {
                // An interrupted wait becomes a test failure rather than being swallowed.
                throw new AssertionError(exception);
            }
        }
    }

    private void awaitTicks(final int ticks) {
        // From tick 40 with ticks 10 this waits until the counter reads 50; one thread advances
        // the counter and then runs the due tasks, so by then all tasks due at tick 49 or earlier
        // have finished.
        final long target = server.getCurrentTick() + ticks;
        await(() -> server.getCurrentTick() >= target);
    }

    private String marker(final Player player) {
        // The key's namespace is the plug-in name in lower case; null means the player carries no
        // marker.
        return player.getPersistentDataContainer().get(new NamespacedKey(plugin, "personal-respawn"), PersistentDataType.STRING);
    }

    private void awaitTemporaryRespawn(final Player player) {
        await(() -> marker(player) != null && marker(player).startsWith("temporary:"));
    }

    private static void assertRandomSpot(final Location spot, final double centerX, final double centerZ, final int radius) {
        assertEquals("world", spot.getWorld().getName());
        assertEquals(FEET_Y, spot.getY(), "standing on the ground");
        // The disc is measured from the spot's own x and z; with centre 0, 0 and radius 16, (10.5,
        // 11.5) lies about 15.57 away and passes.
        assertTrue(Math.hypot(spot.getX() - centerX, spot.getZ() - centerZ) <= radius, spot + " lies outside the radius");
        // Compared as strings because Location does not override equals; a spot equal to the world
        // spawn to one decimal means no random spot was applied.
        assertNotEquals(spot.getWorld().getSpawnLocation().toString(), spot.toString());
    }

    private static void assertAt(final Location expected, final Location actual) {
        assertEquals(expected.getWorld(), actual.getWorld());
        // Only block coordinates count, so 30.5 and 30.0 match, and floor puts -30.5 in block -31.
        assertEquals(List.of(expected.getBlockX(), expected.getBlockY(), expected.getBlockZ()),
                List.of(actual.getBlockX(), actual.getBlockY(), actual.getBlockZ()));
    }

    @Test
    void enableSavesTheConfigAndChoosesTheWorldInOrder() throws IOException {
        start();
        assertTrue(Files.exists(server.getPluginsFolder().resolve("RandomRespawn").resolve("config.yml")));
        // 2048 is the radius the plug-in uses when config.yml sets none.
        assertTrue(log.contains("INFO Enabled for world 'world' with a 2048 block origin radius."), log.toString());

        // The configured world is missing, so the plug-in warns and picks the server's respawn
        // world 'second', although 'first' was created earlier.
        final Server withRespawnWorld = server("respawn", "world-name: missing");
        withRespawnWorld.createWorld("first", World.Environment.NORMAL);
        withRespawnWorld.setRespawnWorld(withRespawnWorld.createWorld("second", World.Environment.NORMAL));
        withRespawnWorld.loadPlugin(CLASSES);
        assertTrue(log.contains("WARNING Configured world 'missing' was not found."), log.toString());
        assertTrue(log.contains("INFO Enabled for world 'second' with a 2048 block origin radius."), log.toString());

        // Without a respawn world the fallback is the first world created.
        final Server withWorlds = server("first", "world-name: missing");
        withWorlds.createWorld("first", World.Environment.NORMAL);
        withWorlds.createWorld("second", World.Environment.NORMAL);
        withWorlds.loadPlugin(CLASSES);
        assertTrue(log.contains("INFO Enabled for world 'first' with a 2048 block origin radius."), log.toString());

        // A server with no world leaves the plug-in disabled after a severe message.
        final JavaPlugin withoutWorld = server("none").loadPlugin(CLASSES);
        assertTrue(log.contains("SEVERE No world is available for randomized respawns; disabling."), log.toString());
        assertFalse(withoutWorld.isEnabled());
    }

    @Test
    void onlyNewPlayersJoinAtRandom() throws IOException {
        start();
        final Player alex = server.join("Alex");
        final Location firstJoin = alex.getLocation();
        assertRandomSpot(firstJoin, 0.0D, 0.0D, 2048);
        alex.quit();
        // A returning player rejoins at its saved location, so the plug-in must not randomize it
        // again.
        assertEquals(firstJoin.toString(), server.join("Alex").getLocation().toString());

        final Server vanilla = server("vanilla", "randomize-first-join: false");
        final World vanillaWorld = vanilla.createWorld("world", World.Environment.NORMAL);
        vanilla.loadPlugin(CLASSES);
        assertEquals(vanillaWorld.getSpawnLocation().toString(), vanilla.join("Alex").getLocation().toString());
    }

    @Test
    void deathWithoutPersonalSpawnRespawnsAtRandomAndClearsTheTemporaryPoint() throws IOException {
        start();
        final Player alex = server.join("Alex");
        alex.kill();
        // The temporary point is set on a later tick, so respawning before the marker appears
        // would use the vanilla point.
        awaitTemporaryRespawn(alex);
        alex.respawn();
        assertRandomSpot(alex.getLocation(), 0.0D, 0.0D, 2048);
        // Both the temporary point and its marker are cleared on a later tick after the respawn.
        await(() -> alex.getRespawnLocation(false) == null && marker(alex) == null);
    }

    /** Places a red bed with its head at x, FEET_Y, z and lets the player set its spawn there. */
    private Location sleepInBed(final Player player, final int x, final int z) {
        // The foot block is placed at z + 1 facing north, so the head lands at z; e.g. x 10, z 10
        // puts the foot at (10, 11).
        world.setBed(x, FEET_Y, z + 1, BlockFace.NORTH, Material.RED_BED);
        final Location head = new Location(world, x, FEET_Y, z);
        player.setSpawn(head, PlayerSetSpawnEvent.Cause.BED);
        return head;
    }

    @Test
    void validBedsAndChargedAnchorsKeepTheirRespawnWhileBrokenOnesAreReplaced() throws IOException {
        start();
        final World nether = server.createWorld("world_nether", World.Environment.NETHER);
        final Player keepsBed = server.join("KeepsBed");
        final Location bed = sleepInBed(keepsBed, 10, 10);
        final Player brokenBed = server.join("BrokenBed");
        sleepInBed(brokenBed, 20, 20);
        // Removing the head block breaks the bed, so this player's spawn is no longer usable.
        world.setType(20, FEET_Y, 20, Material.AIR);
        final Player keepsAnchor = server.join("KeepsAnchor");
        // The last argument is the anchor's charge: 2 leaves it usable, and 0 below makes it
        // empty.
        nether.setRespawnAnchor(5, FEET_Y, 5, 2);
        final Location anchor = new Location(nether, 5, FEET_Y, 5);
        keepsAnchor.setSpawn(anchor, PlayerSetSpawnEvent.Cause.RESPAWN_ANCHOR);
        final Player emptyAnchor = server.join("EmptyAnchor");
        nether.setRespawnAnchor(9, FEET_Y, 9, 0);
        emptyAnchor.setSpawn(new Location(nether, 9, FEET_Y, 9), PlayerSetSpawnEvent.Cause.RESPAWN_ANCHOR);

        List.of(keepsBed, brokenBed, keepsAnchor, emptyAnchor).forEach(Player::kill);
        // Only the broken bed and the empty anchor get temporary points; the ten extra ticks give
        // the kept ones time to stay untouched before anyone respawns.
        awaitTemporaryRespawn(brokenBed);
        awaitTemporaryRespawn(emptyAnchor);
        awaitTicks(10);
        List.of(keepsBed, brokenBed, keepsAnchor, emptyAnchor).forEach(Player::respawn);

        assertAt(bed, keepsBed.getLocation());
        assertAt(anchor, keepsAnchor.getLocation());
        // Keeping the bed means the player's respawn location survives the respawn as well.
        assertAt(bed, keepsBed.getRespawnLocation(false));
        assertRandomSpot(brokenBed.getLocation(), 0.0D, 0.0D, 2048);
        assertRandomSpot(emptyAnchor.getLocation(), 0.0D, 0.0D, 2048);
    }

    @Test
    void withoutPreservationAValidBedStillRespawnsAtRandom() throws IOException {
        start("preserve-personal-spawn: false");
        final Player alex = server.join("Alex");
        sleepInBed(alex, 10, 10);
        alex.kill();
        awaitTemporaryRespawn(alex);
        alex.respawn();
        assertRandomSpot(alex.getLocation(), 0.0D, 0.0D, 2048);
    }

    @Test
    void spawnPointsSetByCommandOrAnotherPluginAreLeftToVanilla() throws IOException {
        start();
        final Player byCommand = server.join("ByCommand");
        final Location commandPoint = new Location(world, 30.5D, FEET_Y, 30.5D);
        byCommand.setSpawn(commandPoint, PlayerSetSpawnEvent.Cause.COMMAND);
        final Player byPlugin = server.join("ByPlugin");
        final Location pluginPoint = new Location(world, -30.5D, FEET_Y, -30.5D);
        // Run on the tick thread, as other host steps are.
        server.sync(() -> byPlugin.setRespawnLocation(pluginPoint, true));

        byCommand.kill();
        byPlugin.kill();
        // No marker is expected here, so the test simply waits ten ticks before respawning.
        awaitTicks(10);
        byCommand.respawn();
        byPlugin.respawn();
        assertAt(commandPoint, byCommand.getLocation());
        assertAt(pluginPoint, byPlugin.getLocation());
    }

    @Test
    void leftoverTemporaryRespawnIsClearedAfterRespawnOnJoinAndOnEnable() throws IOException {
        start();
        final Player quitsDead = server.join("QuitsDead");
        final Player staysDead = server.join("StaysDead");
        quitsDead.kill();
        staysDead.kill();
        awaitTemporaryRespawn(quitsDead);
        awaitTemporaryRespawn(staysDead);
        // The temporary point is remembered before quitting, to check later that the respawn still
        // used it.
        final Location leftover = quitsDead.getRespawnLocation(false);
        quitsDead.quit();
        // Reloading disables and re-enables the plug-in, so clearing leftover points depends on
        // its enable and join handling.
        plugin = server.reloadPlugin(plugin);
        // The enable's own check of online players runs first, so only the join finds QuitsDead.
        awaitTicks(2);
        server.join("QuitsDead");

        quitsDead.respawn();
        staysDead.respawn();
        assertAt(leftover, quitsDead.getLocation());
        await(() -> quitsDead.getRespawnLocation(false) == null && marker(quitsDead) == null);
        await(() -> staysDead.getRespawnLocation(false) == null && marker(staysDead) == null);
    }

    @Test
    void aPlayerWhoQuitsDuringASearchGetsNoTemporaryPoint() throws IOException {
        // With radius 0 every candidate is the centre block, so the search runs until it turns safe.
        start("radius: 0", "max-attempts: 64", "search-timeout-millis: 60000", "randomize-first-join: false");
        // Water under the only candidate block makes every attempt unsafe, so the search keeps
        // going.
        world.setType(0, World.GROUND_Y, 0, Material.WATER);
        final Player alex = server.join("Alex");
        alex.kill();
        // Quitting during the search retires the player's queued tasks; the rejoin and the now
        // safe ground must not revive a point for it.
        alex.quit();
        server.join("Alex");
        world.setType(0, World.GROUND_Y, 0, Material.GRASS_BLOCK);
        awaitTicks(10);
        assertNull(alex.getRespawnLocation(false));
        assertNull(marker(alex));
    }

    private SpawnConfiguration configuration(final String name, final String... config) throws IOException {
        final Server configured = server(name, config);
        configured.createWorld("world", World.Environment.NORMAL);
        return SpawnConfiguration.load(configured.loadPlugin(CLASSES));
    }

    @Test
    void configurationIsClampedAtBothEndsAndParsedLeniently() throws IOException {
        final SpawnConfiguration low = configuration("low", "radius: -5", "max-attempts: 0",
                "search-timeout-millis: 10", "center: World-Spawn", "unsafe-materials: [lava, no_such_block]");
        // Each value is clamped up to its lower bound: -5 to 0, 0 to 1 and 10 to 100 ms.
        assertEquals(List.of(0, 1, 100L), List.of(low.radius(), low.maxAttempts(), low.searchTimeoutMillis()));
        assertEquals(SpawnConfiguration.CenterMode.WORLD_SPAWN, low.centerMode());
        // An unknown name is dropped with a warning, and the rest of the list still loads.
        assertEquals(Set.of(Material.LAVA), low.unsafeMaterials());
        assertTrue(log.contains("WARNING Ignoring unknown unsafe material: no_such_block"), log.toString());

        final SpawnConfiguration high = configuration("high", "radius: 40000000", "max-attempts: 100",
                "search-timeout-millis: 200000", "center: middle");
        // Clamped down to the upper bounds: 29,999,000 blocks, 64 attempts and 60,000 ms.
        assertEquals(List.of(29_999_000, 64, 60_000L), List.of(high.radius(), high.maxAttempts(), high.searchTimeoutMillis()));
        // An unrecognized centre falls back to ORIGIN, while "World-Spawn" above matches
        // regardless of case.
        assertEquals(SpawnConfiguration.CenterMode.ORIGIN, high.centerMode());
    }

    @Test
    void generatedPointsAreTheCentreBlockForRadiusZeroAndOtherwiseInsideTheDisc() {
        // A fixed seed makes the sampled points the same on every run.
        final SpawnPointGenerator generator = new SpawnPointGenerator(new Random(7L));
        // Radius 0 returns the block holding the centre: floor(-7.6) is -8 and floor(3.2) is 3.
        assertEquals(new SpawnPointGenerator.SpawnPoint(-8, 3), generator.next(-7.6D, 3.2D, 0));
        for (int sample = 0; sample < 10_000; sample++) {
            final SpawnPointGenerator.SpawnPoint point = generator.next(0.3D, -7.6D, 5);
            // Distance runs from the block's middle to the centre; point (0, -8) gives deltaX 0.2
            // and deltaZ 0.1, and 25 is the radius squared.
            final double deltaX = point.x() + 0.5D - 0.3D;
            final double deltaZ = point.z() + 0.5D + 7.6D;
            assertTrue(deltaX * deltaX + deltaZ * deltaZ <= 25.0D, point.toString());
        }
    }

    @Test
    void aSurfaceOfUnsafeBlocksOrWaterYieldsNoSpotAndTheVanillaLocationStays() throws IOException {
        start("radius: 3", "max-attempts: 4", "unsafe-materials: [magma_block]");
        // Blocks -4 to 4 cover every block a radius-3 disc can reach, so no attempt finds safe
        // ground.
        for (final Material surface : List.of(Material.MAGMA_BLOCK, Material.WATER)) {
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    world.setType(x, World.GROUND_Y, z, surface);
                }
            }
            // Each surface gets a new player name, so each join counts as a first join.
            assertEquals(world.getSpawnLocation().toString(), server.join("On" + surface).getLocation().toString());
        }
    }

    @Test
    void spotsOutsideTheBorderOrInUngeneratedChunksAreNeverChosen() throws IOException {
        start("radius: 16", "max-attempts: 64");
        // A border of size 16 leaves 8 blocks on each side of its centre.
        world.getWorldBorder().setSize(16.0D);
        for (int player = 0; player < 4; player++) {
            final Location spot = server.join("Bordered" + player).getLocation();
            assertRandomSpot(spot, 0.0D, 0.0D, 16);
            assertTrue(Math.abs(spot.getX()) <= 8.0D && Math.abs(spot.getZ()) <= 8.0D, spot.toString());
        }

        // The stand-in generates the chunks from -2 to 2 around the spawn, and no others here.
        start("radius: 128", "max-attempts: 64", "generate-chunks: false");
        for (int player = 0; player < 3; player++) {
            final Location spot = server.join("Generated" + player).getLocation();
            assertRandomSpot(spot, 0.0D, 0.0D, 128);
            // Shifting by 4 gives the chunk coordinate with floor rounding, e.g. block -17 lies in
            // chunk -2.
            assertTrue(Math.abs(spot.getBlockX() >> 4) <= 2 && Math.abs(spot.getBlockZ() >> 4) <= 2, spot.toString());
        }
    }

    @Test
    void worldSpawnCentreCentresTheDiscOnTheWorldSpawn() throws IOException {
        start("center: world-spawn", "radius: 16");
        // The spawn is moved far from the origin, so a spot near 0, 0 would fail the disc check
        // below.
        world.setSpawnLocation(new Location(world, 5000.5D, FEET_Y, -3000.5D));
        assertRandomSpot(server.join("Alex").getLocation(), 5000.5D, -3000.5D, 16);
    }
}
