/* Stand-in for the Paper API's org.bukkit.block.data.type.Slab. */
package org.bukkit.block.data.type;

import java.util.Locale;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Slab extends BlockData {
    /**
     * Only BOTTOM here; the real Slab.Type also has TOP and DOUBLE.
     */
    public enum Type { BOTTOM }

    public Slab(Material m, Map<String, String> p) { super(m, p); }

    public void setType(Type t) { prop("type", t.name().toLowerCase(Locale.ROOT)); }
}
