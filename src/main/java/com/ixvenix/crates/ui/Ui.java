/*
 * Builds the text and items for custom inventory screens, choosing per viewer between a
 * custom-font layout and a plain-text fallback based on the flag read by art. create clamps the
 * row count and passes the viewer to title, which measures text with width, trims it with fit and
 * positions glyphs with shift. filler, toolbar and fill pad empty slots, and button with its
 * shortcuts builds named items with lore. All incoming text goes through parse, which accepts
 * either legacy colour codes or MiniMessage.
 */
package com.ixvenix.crates.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;

/** UI helpers for custom inventory screens. */
public final class Ui {
    public static final int DARK = 0x2E2D2B;
    public static final int SOFT = 0x7A756C;
    /**
     * Metadata key read by art; any plugin may set it on a player to switch that player's screens
     * to the custom-font layout.
     */
    public static final String META = "botched-ui";

    private static final Key FONT = Key.key("botchedskills", "ui");
    private static final char PANEL0 = 0xE300;
    private static final char PANEL_BAR0 = 0xE308;
    private static final char NEG0 = 0xF801;
    private static final char POS0 = 0xF821;
    private static final int PANEL_ADVANCE = 177;
    private static final int TITLE_X = 8;
    /**
     * Pixels the title may span in the art layout: 177 - 8 - 9 = 160.
     */
    private static final int TITLE_MAX = PANEL_ADVANCE - TITLE_X - 9;
    /**
     * Holds one digit per printable ASCII character from space onward; width reads each digit as
     * that character's pixel advance.
     */
    private static final String WIDTHS = "42466662444626266666666666225656766666666466666666666666666464663666665662653666666646666664247";

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Matches & or § followed by a colour or format code character, including # for hex.
     */
    private static final Pattern LEGACY = Pattern.compile("[&§][0-9a-fk-orA-FK-OR#]");
    /**
     * Item model applied to fillers only in the art layout.
     */
    private static final NamespacedKey BLANK = new NamespacedKey("botchedskills", "ui_blank");

    private Ui() {
    }

    /** True when the player carries a true art metadata flag. */
    public static boolean art(Player p) {
        if (p == null) return false;
        // Any one true value under META is enough; a player with no values gives false.
        for (MetadataValue v : p.getMetadata(META))
            if (v.asBoolean()) return true;
        return false;
    }

    public static Inventory create(InventoryHolder holder, Player viewer,
                                   int rows, String title, String right, boolean toolbar) {
        // Clamps to the chest sizes Bukkit accepts: 0 becomes 1 row (9 slots), 9 becomes 6 rows
        // (54 slots).
        rows = Math.max(1, Math.min(6, rows));
        return Bukkit.createInventory(holder, rows * 9, title(viewer, rows, title, right, toolbar));
    }

    public static Component title(Player viewer, int rows, String title, String right, boolean toolbar) {
        return title(art(viewer), rows, title, right, toolbar);
    }

    public static Component title(boolean art, int rows, String title, String right, boolean toolbar) {
        // Both strings are reduced to plain text so markup never counts toward the measured
        // widths.
        String t = plain(title);
        String r = right == null ? "" : plain(right);

        /* Plain fallback without the custom font glyphs. */
        if (!art) {
            TextComponent.Builder b = Component.text()
                    .append(Component.text(t, NamedTextColor.DARK_GRAY));
            if (!r.isEmpty()) {
                int rightX = 168;
                int rw = width(r) - 1;
                // Example: a right text 20 pixels wide gives rw 19; a title 40 wide gives avail =
                // 168 - 19 - 48 = 101, so gap is 25 spaces; a negative or small result still
                // leaves two spaces.
                int avail = rightX - rw - (TITLE_X + width(t));
                int gap = avail / 4; // approximate gap from title->right text
                b.append(Component.text(" ".repeat(Math.max(2, gap)) + r, NamedTextColor.GRAY));
            }
            return b.build().decoration(TextDecoration.ITALIC, false);
        }

        // Clamped again because this overload can be called without going through create.
        rows = Math.max(1, Math.min(6, rows));
        int rw = r.isEmpty() ? 0 : width(r);

        // Leaves room for the right text plus 6 pixels; with a right text 20 wide the title is cut
        // to 160 - 26 = 134 pixels.
        t = fit(t, TITLE_MAX - (rw == 0 ? 0 : rw + 6));

        TextComponent.Builder b = Component.text();
        /* Background panel glyph, with a toolbar variant when requested. */
        b.append(Component.text(shift(-TITLE_X)).font(FONT));
        // Glyphs are consecutive per row count; 3 rows with a toolbar gives PANEL_BAR0 + 2, while
        // a 1-row toolbar falls back to PANEL0.
        char panel = (char) (((toolbar && rows > 1) ? PANEL_BAR0 : PANEL0) + rows - 1);
        b.append(Component.text(String.valueOf(panel)).font(FONT).color(NamedTextColor.WHITE));
        b.append(Component.text(shift(-169)).font(FONT));   // pull glyph cursor back to title origin
        b.append(Component.text(t, TextColor.color(DARK)));

        if (!r.isEmpty()) {
            /* Right-align the secondary text. */
            int x = TITLE_X + width(t);
            int rightX = 168;
            // Example: title 40 wide puts x at 48; right text 20 wide puts to at 149, so the
            // cursor shifts 101 pixels before drawing it.
            int to = rightX - (rw - 1);
            b.append(Component.text(shift(to - x)).font(FONT));
            b.append(Component.text(r, TextColor.color(SOFT)));
        }
        return b.build().decoration(TextDecoration.ITALIC, false);
    }

    /** Fill empty cells of the bottom row with the filler. */
    public static void toolbar(Inventory inv, Player viewer) {
        // Treats the last 9 slots as the bottom row, so the inventory must hold at least 9; only
        // null or air cells are replaced, keeping placed buttons.
        int start = inv.getSize() - 9;
        ItemStack f = filler(viewer);
        for (int i = start; i < inv.getSize(); i++) {
            ItemStack cur = inv.getItem(i);
            if (cur == null || cur.getType().isAir()) inv.setItem(i, f);
        }
    }

    /** Fill every empty cell with the filler. */
    public static void fill(Inventory inv, Player viewer) {
        ItemStack f = filler(viewer);
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack cur = inv.getItem(i);
            if (cur == null || cur.getType().isAir()) inv.setItem(i, f);
        }
    }

    public static ItemStack filler(Player viewer) {
        return filler(art(viewer));
    }

    public static ItemStack filler(boolean art) {
        ItemStack it = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta m = it.getItemMeta();
        m.displayName(Component.text(" "));
        // Hidden tooltip is what isFiller later checks.
        m.setHideTooltip(true);
        if (art) m.setItemModel(BLANK);
        it.setItemMeta(m);
        return it;
    }

    /**
     * Matches on material and hidden tooltip only, so fillers from either layout are recognised.
     */
    public static boolean isFiller(ItemStack it) {
        return it != null && it.getType() == Material.BLACK_STAINED_GLASS_PANE
               && it.hasItemMeta() && it.getItemMeta().isHideTooltip();
    }

    public static ItemStack button(Material material, String name, List<String> lore) {
        ItemStack it = new ItemStack(material);
        ItemMeta m = it.getItemMeta();
        m.displayName(name(name));
        if (lore != null && !lore.isEmpty()) m.lore(lore(lore));
        // Adds every ItemFlag so attributes, enchantments and similar lines stay out of the
        // tooltip.
        m.addItemFlags(ItemFlag.values());
        it.setItemMeta(m);
        return it;
    }

    public static ItemStack button(Material material, String name, String... lore) {
        // List.of rejects null elements, so a null lore argument throws here.
        return button(material, name, List.of(lore));
    }

    public static ItemStack close() { return button(Material.BARRIER, "<red>Close"); }
    public static ItemStack back(String to) {
        return button(Material.ARROW, "<yellow>Back",
                to == null || to.isEmpty() ? List.of() : List.of("<gray>Return to " + plain(to)));
    }
    public static ItemStack previous(int page, int pages) {
        return button(Material.ARROW, "<yellow>Previous page", "<gray>Page " + page + " of " + pages);
    }
    public static ItemStack next(int page, int pages) {
        return button(Material.ARROW, "<yellow>Next page", "<gray>Page " + page + " of " + pages);
    }

    /**
     * For a 54-slot inventory: close 53, next 52, previous 51, info 49.
     */
    public static int closeSlot(int size) { return size - 1; }
    public static int nextSlot(int size) { return size - 2; }
    public static int previousSlot(int size) { return size - 3; }
    public static int infoSlot(int size) { return size - 5; }

    public static Component name(String s) {
        // Result is always non-italic and white unless the markup set a colour.
        return parse(s).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)
                .colorIfAbsent(NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false);
    }

    public static List<Component> lore(List<String> lines) {
        List<Component> out = new ArrayList<>();
        // Null lines become empty lines so the lore keeps its line count.
        for (String l : lines)
            out.add(parse(l == null ? "" : l).colorIfAbsent(NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
        return out;
    }

    public static Component clean(Component c, boolean lore) {
        return c.colorIfAbsent(lore ? NamedTextColor.GRAY : NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false);
    }

    public static Component parse(String s) {
        if (s == null || s.isEmpty()) return Component.empty();
        // Legacy codes take priority; a string mixing them with MiniMessage tags is read as
        // legacy, leaving the tags as literal text.
        if (LEGACY.matcher(s).find())
            return LegacyComponentSerializer.legacyAmpersand().deserialize(s.replace('§', '&'));
        try { return MM.deserialize(s); } catch (RuntimeException e) { return Component.text(s); }
    }

    public static String plain(String s) {
        return s == null ? "" : PlainTextComponentSerializer.plainText().serialize(parse(s));
    }

    public static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** Approximate Minecraft pixel width using the bundled font advances. */
    public static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters outside printable ASCII are counted as 6 pixels wide.
            if (c < ' ' || c > '~') w += 6;
            else w += WIDTHS.charAt(c - 32) - '0';
        }
        return w;
    }

    public static String fit(String s, int max) {
        // The full string is returned unchanged when it fits; otherwise characters are dropped
        // from the end until the text plus "..." fits, possibly leaving just "...".
        if (width(s) - 1 <= max) return s;
        String out = s;
        while (!out.isEmpty() && width(out + "...") - 1 > max)
            out = out.substring(0, out.length() - 1);
        return out.stripTrailing() + "...";
    }

    /** Builds a horizontal cursor shift of n pixels from power-of-two advance glyphs. */
    static String shift(int n) {
        StringBuilder sb = new StringBuilder();
        boolean neg = n < 0;
        int left = Math.abs(n);
        // Greedy binary decomposition into glyph offsets: shift(13) emits POS0+3, POS0+2, POS0+0
        // (8+4+1); amounts above 1023 repeat the 512 glyph.
        for (int i = 9; i >= 0; i--)
            while (left >= (1 << i)) { left -= (1 << i); sb.append((char) ((neg ? NEG0 : POS0) + i)); }
        return sb.toString();
    }
}
