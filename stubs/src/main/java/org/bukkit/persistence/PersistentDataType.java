// Stand-in of the Paper API and server for this project, not the real one.
package org.bukkit.persistence;

/** P is the stored form, C the form callers use; the stand-in stores the complex form as is. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
