// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.event;

/** Something that happened on the server and that listeners are told about. */
public abstract class Event {
}
