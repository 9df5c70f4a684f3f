/* Stand-in for the Paper API's org.bukkit.block.data.BlockData: a material with its block state
   properties, read from and written as "minecraft:oak_stairs[facing=north,half=bottom]". */
package org.bukkit.block.data;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

/**
 * A class here, while the real BlockData, like Directional, Lantern, Slab and Stairs, is an
 * interface.
 */
public class BlockData implements Cloneable {
    private final Material material;
    private TreeMap<String, String> props;

    protected BlockData(Material material, Map<String, String> props) {
        this.material = material;
        this.props = new TreeMap<>(props);
    }

    /** Stand-in factory: the right subtype for the material, with default properties filled in. */
    public static BlockData of(Material m, Map<String, String> given) {
        if (!m.isBlock()) throw new IllegalArgumentException("Not a block: " + m);
        Map<String, String> p = new TreeMap<>();
        String n = m.name();
        BlockData d;
        if (n.endsWith("_SLAB")) {
            p.put("type", "bottom"); p.put("waterlogged", "false");
            d = new Slab(m, p);
        } else if (n.endsWith("_STAIRS")) {
            p.put("facing", "north"); p.put("half", "bottom"); p.put("shape", "straight"); p.put("waterlogged", "false");
            d = new Stairs(m, p);
        } else if (m == Material.LANTERN || m == Material.SOUL_LANTERN) {
            p.put("hanging", "false"); p.put("waterlogged", "false");
            d = new Lantern(m, p);
        } else if (faces(m) != null) {
            p.put("facing", faces(m).contains(BlockFace.NORTH) ? "north" : "down");
            d = new Directional(m, p);
        } else {
            // Blocks outside the cases above start with no properties here, so getAsString shows
            // none for them, while real block data carries every state property of its block.
            d = new BlockData(m, p);
        }
        if (given != null) {
            for (Map.Entry<String, String> e : given.entrySet()) {
                if (e.getKey().equals("facing")) {
                    BlockFace f = face(e.getValue());
                    if (f == null || faces(m) == null || !faces(m).contains(f))
                        throw new IllegalArgumentException("Bad facing for " + m + ": " + e.getValue());
                }
                // Keys other than facing are stored unchecked here, as are their values,
                // lowercased; the real parser rejects properties and values that the block does
                // not have.
                d.props.put(e.getKey(), e.getValue().toLowerCase(Locale.ROOT));
            }
        }
        return d;
    }

    /** Stand-in parser behind Bukkit.createBlockData(String); IllegalArgumentException when unreadable. */
    public static BlockData parse(String s) {
        if (s == null) throw new IllegalArgumentException("null block data");
        String name = s.trim(), state = null;
        int b = name.indexOf('[');
        if (b >= 0) {
            if (!name.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + s);
            state = name.substring(b + 1, name.length() - 1);
            name = name.substring(0, b);
        }
        if (name.contains(":") && !name.toLowerCase(Locale.ROOT).startsWith("minecraft:"))
            throw new IllegalArgumentException("Unknown block: " + s);
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Unknown block: " + s);
        Map<String, String> given = new TreeMap<>();
        if (state != null && !state.isBlank()) {
            for (String kv : state.split(",")) {
                int eq = kv.indexOf('=');
                if (eq <= 0) throw new IllegalArgumentException("Could not parse data: " + s);
                given.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
        return of(m, given);
    }

    public Material getMaterial() { return material; }

    public String getAsString() {
        StringBuilder sb = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!props.isEmpty()) {
            sb.append('[');
            props.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            sb.append(']');
        }
        return sb.toString();
    }

    @Override public BlockData clone() {
        try {
            BlockData c = (BlockData) super.clone();
            c.props = new TreeMap<>(props);
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockData d && d.material == material && d.props.equals(props);
    }
    @Override public int hashCode() { return material.hashCode() * 31 + props.hashCode(); }
    @Override public String toString() { return getAsString(); }

    protected void prop(String k, String v) { props.put(k, v); }

    protected void facing(BlockFace f) {
        if (!faces(material).contains(f)) throw new IllegalArgumentException("Invalid face " + f + " for " + material);
        props.put("facing", f.name().toLowerCase(Locale.ROOT));
    }
    protected Set<BlockFace> allowedFaces() { return faces(material); }

    private static BlockFace face(String s) {
        try { return s == null ? null : BlockFace.valueOf(s.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException e) { return null; }
    }

    private static final Set<BlockFace> FLAT = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);

    /** The faces a directional material may face, or null when it has no facing. */
    private static Set<BlockFace> faces(Material m) {
        String n = m.name();
        if (m == Material.BARREL || m == Material.END_ROD || m == Material.SHULKER_BOX)
            return EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN);
        if (m == Material.HOPPER) return EnumSet.of(BlockFace.DOWN, BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
        if (n.endsWith("_STAIRS") || n.contains("WALL_") || n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR")
                || n.endsWith("_FENCE_GATE") || n.endsWith("_BUTTON") || n.endsWith("CHEST") || m == Material.FURNACE
                || m == Material.LADDER || m == Material.CARVED_PUMPKIN || m == Material.JACK_O_LANTERN
                || m == Material.LECTERN || m == Material.ANVIL || m == Material.TRIPWIRE_HOOK || m == Material.LEVER
                || m == Material.VAULT)
            return FLAT;
        return null;
    }
}
