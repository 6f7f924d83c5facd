// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface RespawnAnchor extends BlockData {
    int getCharges();
}
