/* Stand-in for the Paper API's org.bukkit.block.data.Directional: block data with a facing. */
package org.bukkit.block.data;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Directional extends BlockData {
    protected Directional(Material m, Map<String, String> p) { super(m, p); }

    public void setFacing(BlockFace f) { facing(f); }
    public Set<BlockFace> getFaces() { return EnumSet.copyOf(allowedFaces()); }
}
