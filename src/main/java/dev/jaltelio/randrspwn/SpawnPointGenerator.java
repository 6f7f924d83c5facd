/*
 * Picks integer block coordinates inside a disc around a center point, drawing all randomness from
 * the injected Random. next samples a distance and an angle, floors the result to block
 * coordinates and keeps it only if the block's center lies within the radius. If no sample passes
 * after 32 tries, it falls back to the center block.
 */
package dev.jaltelio.randrspwn;

import java.util.Objects;
import java.util.Random;

/** Uniformly samples coordinates from a disc using an explicitly injected RNG. */
final class SpawnPointGenerator {
    private static final double TWO_PI = Math.PI * 2.0D;

    private final Random random;

    SpawnPointGenerator(final Random random) {
        this.random = Objects.requireNonNull(random, "random");
    }

    SpawnPoint next(final double centerX, final double centerZ, final int radius) {
        // A zero radius returns the center block without consuming any random numbers.
        if (radius == 0) {
            return new SpawnPoint((int) Math.floor(centerX), (int) Math.floor(centerZ));
        }

        final double radiusSquared = (double) radius * radius;
        for (int attempt = 0; attempt < 32; attempt++) {
            // Taking the square root of the uniform value spreads points evenly over the disc's
            // area instead of clustering them near the center.
            final double distance = Math.sqrt(random.nextDouble()) * radius;
            final double angle = random.nextDouble() * TWO_PI;
            final int x = (int) Math.floor(centerX + Math.cos(angle) * distance);
            final int z = (int) Math.floor(centerZ + Math.sin(angle) * distance);
            // Flooring can push an edge sample outside the disc. With center (0, 0) and radius 10,
            // the point (7.07, 7.07) floors to block (7, 7), whose center (7.5, 7.5) gives 112.5 >
            // 100, so it is rejected.
            if (isInside(centerX, centerZ, x, z, radiusSquared)) {
                return new SpawnPoint(x, z);
            }
        }
        return new SpawnPoint((int) Math.floor(centerX), (int) Math.floor(centerZ));
    }

    private boolean isInside(
            final double centerX,
            final double centerZ,
            final int x,
            final int z,
            final double radiusSquared
    ) {
        // The half-block offset measures the distance to the middle of the block, not its corner.
        final double blockCenterX = x + 0.5D;
        final double blockCenterZ = z + 0.5D;
        final double deltaX = blockCenterX - centerX;
        final double deltaZ = blockCenterZ - centerZ;
        return deltaX * deltaX + deltaZ * deltaZ <= radiusSquared;
    }

    record SpawnPoint(int x, int z) {
    }
}
