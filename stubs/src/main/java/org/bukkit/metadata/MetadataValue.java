/* Stand-in for the Bukkit API's org.bukkit.metadata.MetadataValue. */
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
