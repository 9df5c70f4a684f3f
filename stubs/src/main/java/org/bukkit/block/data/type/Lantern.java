/* Stand-in for the Paper API's org.bukkit.block.data.type.Lantern. */
package org.bukkit.block.data.type;

import java.util.Map;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * There is no isHanging getter here, unlike the real Lantern.
 */
public class Lantern extends BlockData {
    public Lantern(Material m, Map<String, String> p) { super(m, p); }

    public void setHanging(boolean h) { prop("hanging", String.valueOf(h)); }
}
