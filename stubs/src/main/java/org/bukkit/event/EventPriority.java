// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.event;

/** Handlers run in this order, LOWEST first and MONITOR last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
