// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.event;

public interface Listener {
}
