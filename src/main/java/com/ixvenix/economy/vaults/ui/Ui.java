/*
 * Builds the chest menus for backpacks and clan vaults: titles, filler panes, buttons and
 * bottom-row slot positions. A player whose botched-ui metadata holds a true value gets art
 * titles. For them, a panel glyph from a custom font is drawn, and the title and right-hand text
 * are placed with pixel-shift glyphs measured against a per-character width table. Everyone else
 * gets coloured text padded with spaces. Text from config goes through parse, which accepts legacy
 * colour codes or MiniMessage, and through plain, which strips styling before widths are measured.
 */
package com.ixvenix.economy.vaults.ui;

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

/**
 * Presentation helpers for the backpack and clan vault menus.
 */
public final class Ui {

    /** Title colour under art, and the dimmer colour of the right-hand text. */
    public static final int DARK = 0x2E2D2B;
    public static final int SOFT = 0x7A756C;

    /** Player metadata key that turns the art titles on. */
    public static final String META = "botched-ui";

    /** The resource pack font holding the panels and shift glyphs. */
    private static final Key FONT = Key.key("botchedskills", "ui");
    /** First panel glyph, one per row count. */
    private static final char PANEL0 = '\uE300';
    /** First panel glyph with a toolbar row. */
    private static final char PANEL_BAR0 = '\uE308';
    /** One-pixel negative and positive shift glyphs; the higher powers of two follow each. */
    private static final char NEG0 = '\uF801', POS0 = '\uF821';

    private static final int PANEL_ADVANCE = 177;
    /**
     * Title text starts 8 pixels in from the panel's left edge and may extend TITLE_MAX pixels
     * further.
     */
    private static final int TITLE_X = 8;
    /** Widest title, in pixels, that fits in the panel. */
    private static final int TITLE_MAX = 160;

    /**
     * One digit per printable ASCII character, in order from space (0x20) to tilde (0x7E), giving
     * its advance in pixels; width reads it at index char minus 0x20.
     */
    private static final String WIDTHS =
            "42466662444626266666666666225656766666666466666666666666666464663666665662653666666646666664247";
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * An & or § followed by a colour, format or reset code character, or by #, marks text as
     * legacy-formatted; a lone & as in Tom & Jerry doesn't match.
     */
    private static final Pattern LEGACY = Pattern.compile("[&§][0-9a-fk-orA-FK-OR#]");
    /**
     * Item model given to the filler under art, replacing the pane's usual look with the pack's
     * blank model.
     */
    private static final NamespacedKey BLANK = new NamespacedKey("botchedskills", "ui_blank");

    private Ui() {}

    // --- state ------------------------------------------------------------------------------

    public static boolean art(Player p) {
        // Art is on when any value stored under META reads as true; a null player or no metadata
        // means plain titles.
        if (p == null) return false;
        for (MetadataValue v : p.getMetadata(META)) {
            if (v.asBoolean()) return true;
        }
        return false;
    }

    // --- inventories ------------------------------------------------------------------------

    /**
     * An inventory with the title built for the viewer; rows are clamped to 1..6.
     */
    public static Inventory create(InventoryHolder holder, Player viewer, int rows, String title,
                                   String right, boolean toolbar) {
        // Clamping keeps the slot count a multiple of 9 from 9 to 54, the sizes a chest inventory
        // accepts.
        rows = Math.max(1, Math.min(6, rows));
        return Bukkit.createInventory(holder, rows * 9, title(viewer, rows, title, right, toolbar));
    }

    /** The title for a viewer, with art if their metadata asks for it. */
    public static Component title(Player viewer, int rows, String title, String right, boolean toolbar) {
        return title(art(viewer), rows, title, right, toolbar);
    }

    /**
     * Without art, plain text with the right-hand text padded by spaces. With art, the panel glyph
     * followed by the title and the right-hand text, placed with shift glyphs.
     */
    public static Component title(boolean art, int rows, String title, String right, boolean toolbar) {
        // Both strings lose their formatting first, so widths are measured only on the characters
        // that actually show.
        String t = plain(title), r = right == null ? "" : plain(right);
        if (!art) {
            // Pad with spaces (4px each) so the right-hand text lands near the right edge.
            TextComponent.Builder b = Component.text().append(Component.text(t, NamedTextColor.DARK_GRAY));
            if (!r.isEmpty()) {
                // Aims the right-hand text so its last pixel sits at x = 168, counting 4 px per
                // space. Example: a title 40 px wide and right text 20 px wide give (168 - 19 -
                // 48) / 4 = 25 spaces. At least two spaces are always used, even when the result
                // is smaller or negative.
                int gap = (TITLE_X + TITLE_MAX - (width(r) - 1) - (TITLE_X + width(t))) / 4;
                b.append(Component.text(" ".repeat(Math.max(2, gap)) + r, NamedTextColor.GRAY));
            }
            return b.build().decoration(TextDecoration.ITALIC, false);
        }
        rows = Math.max(1, Math.min(6, rows));
        int rw = r.isEmpty() ? 0 : width(r);
        // Leaves room for the right-hand text plus a 6 px gap; right text 30 px wide limits the
        // title to 160 - 36 = 124 px.
        t = fit(t, TITLE_MAX - (rw == 0 ? 0 : rw + 6));
        TextComponent.Builder b = Component.text();
        b.append(Component.text(shift(-TITLE_X)).font(FONT));
        // One glyph per row count, offset from the base. The toolbar set is used only for 2 to 6
        // rows, so 6 rows with a toolbar picks PANEL_BAR0 + 5, while 1 row always picks PANEL0.
        char panel = (char) ((toolbar && rows > 1 ? PANEL_BAR0 : PANEL0) + rows - 1);
        b.append(Component.text(String.valueOf(panel)).font(FONT).color(NamedTextColor.WHITE));
        // The title is drawn after stepping back TITLE_X + TITLE_MAX + 1 = 169 px.
        b.append(Component.text(shift(-(TITLE_X + TITLE_MAX + 1))).font(FONT));
        b.append(Component.text(t, TextColor.color(DARK)));
        if (!r.isEmpty()) {
            // x is where the cursor stands after the title, and to is where the right-hand text
            // must start so its last pixel lands at 168, matching the plain layout.
            int x = TITLE_X + width(t), to = TITLE_X + TITLE_MAX - (rw - 1);
            b.append(Component.text(shift(to - x)).font(FONT));
            b.append(Component.text(r, TextColor.color(SOFT)));
        }
        return b.build().decoration(TextDecoration.ITALIC, false);
    }

    /** Fill the empty slots of the bottom row with the filler. */
    public static void toolbar(Inventory inv, Player viewer) {
        // The bottom row is the last nine slots; only null or air slots are filled, so buttons
        // already placed stay.
        int start = inv.getSize() - 9;
        ItemStack f = filler(viewer);
        for (int i = start; i < inv.getSize(); i++) {
            ItemStack cur = inv.getItem(i);
            if (cur == null || cur.getType().isAir()) inv.setItem(i, f);
        }
    }

    /** Fill every empty slot of an inventory with the filler. */
    public static void fill(Inventory inv, Player viewer) {
        ItemStack f = filler(viewer);
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack cur = inv.getItem(i);
            if (cur == null || cur.getType().isAir()) inv.setItem(i, f);
        }
    }

    /**
     * A black pane with its tooltip hidden; under art it uses the blank item model.
     */
    public static ItemStack filler(Player viewer) { return filler(art(viewer)); }

    public static ItemStack filler(boolean art) {
        ItemStack it = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta m = it.getItemMeta();
        m.displayName(Component.text(" "));
        // The hidden tooltip is the mark isFiller checks, so a pane with a visible tooltip isn't
        // treated as filler.
        m.setHideTooltip(true);
        if (art) m.setItemModel(BLANK);
        it.setItemMeta(m);
        return it;
    }

    /** The filler, recognised by its hidden tooltip. */
    public static boolean isFiller(ItemStack it) {
        // Only the material and the hidden tooltip are checked, not the name or the model, so both
        // art and plain fillers are recognised.
        return it != null && it.getType() == Material.BLACK_STAINED_GLASS_PANE
                && it.hasItemMeta() && it.getItemMeta().isHideTooltip();
    }

    /**
     * A menu control with a parsed name, an optional lore list and every item flag set.
     */
    public static ItemStack button(Material material, String name, List<String> lore) {
        ItemStack it = new ItemStack(material);
        ItemMeta m = it.getItemMeta();
        m.displayName(name(name));
        if (lore != null && !lore.isEmpty()) m.lore(lore(lore));
        // Setting every ItemFlag hides extra tooltip lines such as attributes and enchantments on
        // the control.
        m.addItemFlags(ItemFlag.values());
        it.setItemMeta(m);
        return it;
    }

    public static ItemStack button(Material material, String name, String... lore) {
        // List.of rejects null elements, so every lore string passed here must be non-null.
        return button(material, name, List.of(lore));
    }

    public static ItemStack close() { return button(Material.BARRIER, "<red>Close"); }

    // --- the bottom row -------------------------------------------------------------------------

    /** The last slot. */
    public static int closeSlot(int size) { return size - 1; }
    /** The slot left of close. */
    public static int nextSlot(int size) { return size - 2; }
    /** The slot left of next. */
    public static int previousSlot(int size) { return size - 3; }
    /** The middle slot of the bottom row. */
    public static int infoSlot(int size) { return size - 5; }
    /** A back button, naming where it leads if that's given. */
    public static ItemStack back(String to) {
        // An empty lore list is passed when to is null or empty, and button then sets no lore.
        return button(Material.ARROW, "<yellow>Back",
                to == null || to.isEmpty() ? List.of() : List.of("<gray>Return to " + plain(to)));
    }

    public static ItemStack previous(int page, int pages) {
        return button(Material.ARROW, "<yellow>Previous page", "<gray>Page " + page + " of " + pages);
    }

    public static ItemStack next(int page, int pages) {
        return button(Material.ARROW, "<yellow>Next page", "<gray>Page " + page + " of " + pages);
    }

    /** A button's name: white unless coloured, never italic. */
    public static Component name(String s) {
        // The final decoration call forces non-italic even on text that sets italic itself; colour
        // is filled in only where the parsed text leaves it unset.
        return parse(s).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)
                .colorIfAbsent(NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false);
    }

    /** Lore lines: gray unless coloured, never italic. */
    public static List<Component> lore(List<String> lines) {
        List<Component> out = new ArrayList<>();
        for (String l : lines) {
            // A null line becomes an empty component, so the lore keeps one entry per input line.
            out.add(parse(l == null ? "" : l).colorIfAbsent(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
        }
        return out;
    }

    /** Default colour applied where none is set, and italic cleared. */
    public static Component clean(Component c, boolean lore) {
        return c.colorIfAbsent(lore ? NamedTextColor.GRAY : NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Reads legacy {@code &} or {@code §} codes if the text has any, otherwise MiniMessage.
     */
    public static Component parse(String s) {
        if (s == null || s.isEmpty()) return Component.empty();
        // Legacy codes are checked first. § is rewritten to & so one ampersand deserializer
        // handles both: &aHello gives green text, while <red>Hi goes to MiniMessage.
        if (LEGACY.matcher(s).find()) {
            return LegacyComponentSerializer.legacyAmpersand().deserialize(s.replace('§', '&'));
        }
        try {
            return MM.deserialize(s);
        } catch (RuntimeException e) {
            // A config string with a stray tag must not break the menu, and text that fails to
            // parse is still meant to be read.
            return Component.text(s);
        }
    }

    // --- text ----------------------------------------------------------------------------------

    /**
     * Text with the colour and styling a component carries dropped.
     */
    public static String plain(String s) {
        // Parses before serializing, so tags and codes are removed rather than counted; <red>Hi
        // becomes Hi.
        return s == null ? "" : PlainTextComponentSerializer.plainText().serialize(parse(s));
    }

    public static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** Pixel width in the default font; characters outside printable ASCII count as 6. */
    public static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Control characters and everything beyond ASCII, including accented letters and font
            // glyphs, count as 6 px.
            w += c < 0x20 || c > 0x7E ? 6 : (WIDTHS.charAt(c - 0x20) - '0');
        }
        return w;
    }

    /**
     * Shortens text that is wider than max pixels and ends it with "...".
     */
    public static String fit(String s, int max) {
        // Widths are compared minus one. Text is cut one character at a time until it fits with
        // "..." added, and trailing spaces are removed before the ellipsis. If even "..." alone is
        // too wide, the result is just "...".
        if (width(s) - 1 <= max) return s;
        String out = s;
        while (!out.isEmpty() && width(out + "...") - 1 > max) out = out.substring(0, out.length() - 1);
        return out.stripTrailing() + "...";
    }

    /** Shift glyphs that move the cursor by n pixels, built from powers of two up to 512. */
    static String shift(int n) {
        StringBuilder sb = new StringBuilder();
        boolean neg = n < 0;
        int left = Math.abs(n);
        // Greedy from 512 down: 13 becomes 8 + 4 + 1, giving three glyphs. Amounts over 1023
        // repeat the 512 glyph, and 0 gives an empty string.
        for (int i = 9; i >= 0; i--) {
            while (left >= 1 << i) {
                sb.append((char) ((neg ? NEG0 : POS0) + i));
                left -= 1 << i;
            }
        }
        return sb.toString();
    }
}
