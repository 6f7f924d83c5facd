/*
 * Reads the plugin's config once and turns it into a fixed set of validated settings. load fetches
 * each key with a default, trims the world name and parses the center mode leniently. It clamps
 * the numeric settings into fixed ranges and resolves unsafe material names, logging and skipping
 * entries it cannot use. The accessors then return these values, and the material set is exposed
 * read-only.
 */
package dev.jaltelio.randrspwn;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Immutable, validated configuration loaded from {@code config.yml}. */
final class SpawnConfiguration {
    /**
     * Parsing ignores case and maps hyphens to underscores, so a configured "world-spawn" selects
     * WORLD_SPAWN.
     */
    enum CenterMode { ORIGIN, WORLD_SPAWN }

    private final String worldName;
    private final CenterMode centerMode;
    /**
     * After load this is always between 0 and 29_999_000, so zero is a valid radius.
     */
    private final int radius;
    private final int maxAttempts;
    /**
     * After load this is always between 100 and 60_000 milliseconds.
     */
    private final long searchTimeoutMillis;
    private final boolean generateChunks;
    private final boolean randomizeFirstJoin;
    private final boolean preservePersonalSpawn;
    private final Set<Material> unsafeMaterials;

    private SpawnConfiguration(
            final String worldName,
            final CenterMode centerMode,
            final int radius,
            final int maxAttempts,
            final long searchTimeoutMillis,
            final boolean generateChunks,
            final boolean randomizeFirstJoin,
            final boolean preservePersonalSpawn,
            final Set<Material> unsafeMaterials
    ) {
        this.worldName = worldName;
        this.centerMode = centerMode;
        this.radius = radius;
        this.maxAttempts = maxAttempts;
        this.searchTimeoutMillis = searchTimeoutMillis;
        this.generateChunks = generateChunks;
        this.randomizeFirstJoin = randomizeFirstJoin;
        this.preservePersonalSpawn = preservePersonalSpawn;
        this.unsafeMaterials = unsafeMaterials;
    }

    static SpawnConfiguration load(final JavaPlugin plugin) {
        final FileConfiguration config = plugin.getConfig();
        final String configuredWorldName = config.getString("world-name", "world");
        // The explicit null check falls back to "world" when the lookup yields null; otherwise
        // surrounding whitespace is stripped.
        final String worldName = configuredWorldName == null ? "world" : configuredWorldName.trim();
        final CenterMode centerMode = parseCenterMode(plugin, config.getString("center", "origin"));
        // Out-of-range values are pinned rather than rejected, for example 40_000_000 becomes
        // 29_999_000 and -5 becomes 0.
        final int radius = clamp(config.getInt("radius", 2048), 0, 29_999_000);
        // For example, 0 becomes 1 and 100 becomes 64.
        final int maxAttempts = clamp(config.getInt("max-attempts", 12), 1, 64);
        final long searchTimeoutMillis = clamp(config.getLong("search-timeout-millis", 5_000L), 100L, 60_000L);
        final boolean generateChunks = config.getBoolean("generate-chunks", true);
        final boolean randomizeFirstJoin = config.getBoolean("randomize-first-join", true);
        final boolean preservePersonalSpawn = config.getBoolean("preserve-personal-spawn", true);

        final Set<Material> unsafeMaterials = new HashSet<>();
        // A missing key yields an empty list, which leaves the unsafe set empty.
        for (final String value : config.getStringList("unsafe-materials")) {
            if (value == null) {
                plugin.getLogger().warning("Ignoring null unsafe material entry.");
                continue;
            }
            // Names are trimmed and upper-cased before matching, so " stone " resolves like STONE;
            // the warning below logs the raw entry.
            final Material material = Material.matchMaterial(value.trim().toUpperCase(Locale.ROOT));
            if (material == null) {
                plugin.getLogger().warning("Ignoring unknown unsafe material: " + value);
                continue;
            }
            unsafeMaterials.add(material);
        }
        // The set is wrapped unmodifiable so callers of unsafeMaterials cannot change it.
        return new SpawnConfiguration(
                worldName,
                centerMode,
                radius,
                maxAttempts,
                searchTimeoutMillis,
                generateChunks,
                randomizeFirstJoin,
                preservePersonalSpawn,
                Collections.unmodifiableSet(unsafeMaterials));
    }

    /**
     * Normalises by trimming, upper-casing and replacing '-' with '_', so " world-spawn " becomes
     * WORLD_SPAWN; null or unmatched input logs a warning and yields ORIGIN.
     */
    private static CenterMode parseCenterMode(final JavaPlugin plugin, final String value) {
        if (value != null) {
            try {
                return CenterMode.valueOf(
                        value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (final IllegalArgumentException unused) {
                // Invalid configured values intentionally fall back to origin.
            }
        }
        // Reached both for a null value and for a name that valueOf rejected.
        plugin.getLogger().warning("Unknown center '" + value + "'; using origin.");
        return CenterMode.ORIGIN;
    }

    /**
     * Caps the value at maximum first, then raises it to minimum; for example clamp(70, 1, 64)
     * gives min(64, 70) = 64, then max(1, 64) = 64.
     */
    private static int clamp(final int value, final int minimum, final int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static long clamp(final long value, final long minimum, final long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    String worldName() { return worldName; }
    CenterMode centerMode() { return centerMode; }
    int radius() { return radius; }
    int maxAttempts() { return maxAttempts; }
    long searchTimeoutMillis() { return searchTimeoutMillis; }
    boolean generateChunks() { return generateChunks; }
    boolean randomizeFirstJoin() { return randomizeFirstJoin; }
    boolean preservePersonalSpawn() { return preservePersonalSpawn; }
    Set<Material> unsafeMaterials() { return unsafeMaterials; }
}
