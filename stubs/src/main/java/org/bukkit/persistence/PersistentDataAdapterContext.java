/* Stand-in for the Paper API's org.bukkit.persistence.PersistentDataAdapterContext. */
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
