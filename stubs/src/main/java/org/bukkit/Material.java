/* Stand-in for the Paper API's org.bukkit.Material: the materials the plugin, its bundled files, tests and the stand-in name. */
package org.bukkit;

import java.util.Locale;
import java.util.Set;
import org.bukkit.block.data.BlockData;

public enum Material {
    AIR, VOID_AIR, WATER, LAVA, FIRE, STONE, COBBLESTONE, STONE_BRICKS, DIRT, GRASS_BLOCK, BEDROCK, SNOW, SHORT_GRASS,
    SUNFLOWER, OAK_LOG, OAK_STAIRS, DARK_OAK_SLAB, DARK_OAK_STAIRS, DARK_OAK_FENCE_GATE, DEEPSLATE, CHISELED_DEEPSLATE,
    DEEPSLATE_BRICKS, DEEPSLATE_TILES, POLISHED_DEEPSLATE, POLISHED_DEEPSLATE_WALL, BLACKSTONE, GILDED_BLACKSTONE,
    POLISHED_BLACKSTONE, CHISELED_POLISHED_BLACKSTONE, POLISHED_BLACKSTONE_BRICKS, GOLD_BLOCK, EMERALD_BLOCK,
    RAW_GOLD_BLOCK, WHITE_WOOL, GRAY_CONCRETE, GLASS, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, LIGHT_BLUE_STAINED_GLASS_PANE,
    WHITE_BANNER, GRAY_BANNER, YELLOW_WALL_BANNER, TORCH, LANTERN, SOUL_LANTERN, CANDLE, CHAIN, IRON_BARS, LADDER,
    FURNACE, CHEST, TRAPPED_CHEST, ENDER_CHEST, BARREL, HOPPER, SHULKER_BOX, ANVIL, LECTERN, VAULT, TRIPWIRE_HOOK,
    LEVER, SPAWNER, CARVED_PUMPKIN, JACK_O_LANTERN, END_ROD, PLAYER_HEAD, BARRIER, LIGHT, WHEAT, BREAD, BEEF, PORKCHOP,
    CHICKEN, MUTTON, ROTTEN_FLESH, BOWL, IRON_INGOT, GOLD_INGOT, NETHERITE_INGOT, NETHERITE_SCRAP, GOLD_NUGGET, DIAMOND,
    EMERALD, STICK, STRING, FEATHER, GUNPOWDER, LEATHER, BONE, ENDER_PEARL, ENDER_EYE, NETHER_STAR, PAPER, BOOK,
    WRITABLE_BOOK, CLOCK, MAP, EXPERIENCE_BOTTLE, TOTEM_OF_UNDYING, SNOWBALL, EGG, ARROW, CHEST_MINECART, ARMOR_STAND,
    PAINTING, GRAY_DYE, ORANGE_DYE, LIME_DYE, STONE_SWORD, IRON_SWORD, DIAMOND_SWORD, STONE_PICKAXE, LEATHER_HELMET,
    IRON_HELMET, DIAMOND_HELMET;

    private static final String[] ONE = {"_SWORD", "_PICKAXE", "_HELMET", "MINECART"};
    private static final Set<String> ONE_EXACT = Set.of("TOTEM_OF_UNDYING", "WRITABLE_BOOK");
    private static final Set<String> SIXTEEN = Set.of("ENDER_PEARL", "SNOWBALL", "EGG", "ARMOR_STAND", "WHITE_BANNER",
            "GRAY_BANNER");
    private static final String[] ITEM_ENDS = {"_INGOT", "_NUGGET", "_DYE", "_SWORD", "_PICKAXE", "_HELMET",
            "MINECART"};
    private static final Set<String> ITEM_ONLY = Set.of("DIAMOND", "EMERALD", "NETHERITE_SCRAP", "STICK", "STRING",
            "FEATHER", "GUNPOWDER", "LEATHER", "BONE", "ENDER_PEARL", "ENDER_EYE", "NETHER_STAR", "PAPER", "BOOK",
            "WRITABLE_BOOK", "CLOCK", "MAP", "EXPERIENCE_BOTTLE", "TOTEM_OF_UNDYING", "SNOWBALL", "EGG", "ARROW",
            "ARMOR_STAND", "PAINTING", "BREAD", "BEEF", "PORKCHOP", "CHICKEN", "MUTTON", "ROTTEN_FLESH", "BOWL");
    private static final Set<String> NOT_ITEM = Set.of("VOID_AIR", "WATER", "LAVA", "FIRE");
    private static final Set<String> PASSABLE = Set.of("SHORT_GRASS", "SUNFLOWER", "TORCH", "LEVER", "TRIPWIRE_HOOK",
            "WATER", "LAVA", "FIRE", "SNOW", "LIGHT", "WHEAT");

    public boolean isAir() { return this == AIR || this == VOID_AIR; }

    public boolean isItem() { return !NOT_ITEM.contains(name()) && !name().contains("WALL_BANNER"); }

    public boolean isBlock() {
        if (ITEM_ONLY.contains(name())) return false;
        for (String e : ITEM_ENDS) if (name().endsWith(e)) return false;
        return true;
    }

    /** Stand-in: whether entities walk through this block (air, plants, torches, liquids...). */
    public boolean isPassable() { return isAir() || PASSABLE.contains(name()) || name().endsWith("_BANNER"); }

    /**
     * SHULKER_BOX gets 64 here, while the game stacks shulker boxes to 1.
     */
    public int getMaxStackSize() {
        if (ONE_EXACT.contains(name())) return 1;
        for (String e : ONE) if (name().endsWith(e)) return 1;
        return SIXTEEN.contains(name()) ? 16 : 64;
    }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public String translationKey() { return (isBlock() ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT); }

    public BlockData createBlockData() { return BlockData.of(this, null); }

    /** Accepts "stone", "STONE", "minecraft:stone"; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, where Bukkit's throws IllegalArgumentException.
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        // Only single spaces become underscores here and other characters stay. Bukkit's turns
        // each run of whitespace into one underscore and strips non-word characters.
        n = n.replace(' ', '_');
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
