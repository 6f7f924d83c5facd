// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

/** One half of a bed; its facing points from the foot to the head. */
public interface Bed extends Directional {
    enum Part { HEAD, FOOT }

    Part getPart();
}
