// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit;

import java.util.Locale;

/** The blocks the stand-in world is built of, the beds, the anchor and config.yml's unsafe materials. */
public enum Material {
    AIR(false), BEDROCK(true), DIRT(true), GRASS_BLOCK(true), OAK_LEAVES(true),
    WATER(false), LAVA(false), FIRE(false), SOUL_FIRE(false), MAGMA_BLOCK(true), CACTUS(true),
    CAMPFIRE(true), SOUL_CAMPFIRE(true), SWEET_BERRY_BUSH(false), POWDER_SNOW(false),
    WITHER_ROSE(false), POINTED_DRIPSTONE(true), RESPAWN_ANCHOR(true),
    WHITE_BED(true), ORANGE_BED(true), MAGENTA_BED(true), LIGHT_BLUE_BED(true), YELLOW_BED(true),
    LIME_BED(true), PINK_BED(true), GRAY_BED(true), LIGHT_GRAY_BED(true), CYAN_BED(true),
    PURPLE_BED(true), BLUE_BED(true), BROWN_BED(true), GREEN_BED(true), RED_BED(true), BLACK_BED(true);

    private final boolean solid;

    Material(final boolean solid) {
        this.solid = solid;
    }

    /** Solid blocks stop movement; every other block can be walked through. */
    public boolean isSolid() {
        return solid;
    }

    /** Accepts any case, spaces for underscores and a "minecraft:" prefix; null if unknown. */
    public static Material matchMaterial(final String name) {
        final String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        final String plain = key.startsWith("MINECRAFT:") ? key.substring("MINECRAFT:".length()) : key;
        for (final Material material : values()) {
            if (material.name().equals(plain)) {
                return material;
            }
        }
        return null;
    }
}
