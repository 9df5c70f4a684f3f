/* Stand-in for the Paper API's org.bukkit.block.data.type.Stairs. */
package org.bukkit.block.data.type;

import java.util.Map;
import org.bukkit.Material;
import org.bukkit.block.data.Directional;

public class Stairs extends Directional {
    public Stairs(Material m, Map<String, String> p) { super(m, p); }
}
