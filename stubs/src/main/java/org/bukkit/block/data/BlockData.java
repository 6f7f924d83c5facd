// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
