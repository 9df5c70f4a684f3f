/*
 * Builds chest inventory titles, filler panes and item buttons, choosing per viewer between panels
 * drawn by the resource pack and plain text. The art title renderer uses shift to move the text
 * cursor by exact pixel amounts with the pack's space glyphs, and width and fit to measure and
 * trim text, so the title and the right-hand text land at set x positions. Display strings pass
 * through parse, which reads legacy codes or MiniMessage, and name, lore and plain then style or
 * flatten the result. Filler panes are marked with a hidden tooltip so isFiller can tell them from
 * buttons later.
 */
package com.ixvenix.economy.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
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

/**
 * The plugin's UI kit: bitmap panels drawn with a resource pack font, and item buttons. Without the
 * pack every surface falls back to plain text titles and glass-pane filler; {@link #art} decides
 * per viewer which one is drawn.
 */
public final class Ui {

    private Ui() {
    }

    /**
     * DARK colors the main title and SOFT the right-hand text in art mode.
     */
    public static final int DARK = 0x2E2D2B;
    public static final int SOFT = 0x7A756C;

    /** Player metadata key; a true value means the client has the UI resource pack. */
    public static final String META = "botched-ui";

    // Font of the UI resource pack.
    private static final Key FONT = Key.key("botchedskills", "ui");
    private static final char PANEL0 = '\uE300';     // 1–6 rows: \uE300…\uE305
    private static final char PANEL_BAR0 = '\uE308'; // toolbar panels: \uE308…\uE30D
    private static final char NEG0 = '\uF801';     // negative 1,2,4,…,512
    private static final char POS0 = '\uF821';     // positive 1,2,4,…,512
    private static final int PANEL_ADVANCE = 177;
    private static final int TITLE_X = 8;    // x where the title text starts
    /**
     * Leaves 160 pixels for title text, from TITLE_X up to 168.
     */
    private static final int TITLE_MAX = 168 - TITLE_X;

    private static final String WIDTHS = "42466662444626266666666666225656766666666466666666666666666464663666665662653666666646666664247";
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Needs & or § followed by a code character, so "&c" selects the legacy reader while a lone
     * ampersand does not.
     */
    private static final Pattern LEGACY = Pattern.compile("[&§][0-9a-fk-orA-FK-OR#]");

    /** Whether this player's client has the pack and the UI panels may be drawn. */
    public static boolean art(Player p) {
        if (p == null) return false;
        // Any true value among the player's metadata entries enables art mode; with no entries the
        // result is false.
        for (var v : p.getMetadata(META)) {
            if (v.asBoolean()) return true;
        }
        return false;
    }

    /** Build a chest-sized GUI (1–6 rows). In art mode the inventory title draws the panel itself. */
    public static Inventory create(InventoryHolder holder, Player viewer, int rows, String title,
                                   String right, boolean toolbar) {
        // Rows are clamped to 1–6, so 0 becomes 1 and 8 becomes 6, giving 9 to 54 slots.
        rows = Math.max(1, Math.min(6, rows));
        return Bukkit.createInventory(holder, rows * 9, title(viewer, rows, title, right, toolbar));
    }

    public static Component title(Player viewer, int rows, String title, String right, boolean toolbar) {
        return title(art(viewer), rows, title, right, toolbar);
    }

    /** The single title renderer. */
    public static Component title(boolean art, int rows, String title, String right, boolean toolbar) {
        // Both strings are flattened to plain text first, so widths are measured on visible
        // characters only.
        String t = plain(title);
        String r = right == null ? "" : plain(right);

        if (!art) {
            var b = Component.text().append(Component.text(t, NamedTextColor.DARK_GRAY));
            if (!r.isEmpty()) {
                // Push the right-hand text toward the right edge with spaces (roughly 4px each).
                int avail = 168, gap = (avail - (width(r) - 1) - (TITLE_X + width(t))) / 4;
                b.append(Component.text(" ".repeat(Math.max(2, gap)) + r, NamedTextColor.GRAY));
            }
            return b.build().decoration(TextDecoration.ITALIC, false);
        }

        rows = Math.max(1, Math.min(6, rows));

        int rw = r.isEmpty() ? 0 : width(r);
        // The right text's width plus a 6 pixel gap is taken out of the title's allowance before
        // trimming.
        t = fit(t, TITLE_MAX - (rw == 0 ? 0 : rw + 6));

        var b = Component.text();
        // shift(-8) is a single NEG0 + 3 glyph, moving the cursor 8 pixels left before the panel
        // glyph.
        b.append(Component.text(shift(-TITLE_X)).font(FONT));
        // The glyph is picked by offset: 3 rows without a toolbar gives PANEL0 + 2, and toolbar
        // panels are used only above one row.
        char panel = (char) ((toolbar && rows > 1 ? PANEL_BAR0 : PANEL0) + rows - 1);
        b.append(Component.text(String.valueOf(panel)).font(FONT).color(NamedTextColor.WHITE));
        // After the panel glyph the cursor moves 169 pixels left, and the title is drawn from
        // there.
        b.append(Component.text(shift(-169)).font(FONT));
        b.append(Component.text(t, TextColor.color(DARK)));
        if (!r.isEmpty()) {
            int x = TITLE_X + width(t);
            // For example, a title of width 50 and right text of width 21 give x = 58 and to =
            // 148, a shift of 90 pixels.
            int to = 168 - (rw - 1);
            b.append(Component.text(shift(to - x)).font(FONT));
            b.append(Component.text(r, TextColor.color(SOFT)));
        }
        return b.build().decoration(TextDecoration.ITALIC, false);
    }

    public static void toolbar(Inventory inv, Player viewer) {
        // Fills only the bottom row, the last nine slots, and leaves existing items in place.
        int start = inv.getSize() - 9;
        ItemStack f = filler(viewer);
        for (int i = start; i < inv.getSize(); i++) {
            var cur = inv.getItem(i);
            if (cur == null || cur.getType().isAir()) inv.setItem(i, f);
        }
    }

    public static void fill(Inventory inv, Player viewer) {
        ItemStack f = filler(viewer);
        for (int i = 0; i < inv.getSize(); i++) {
            var cur = inv.getItem(i);
            if (cur == null || cur.getType().isAir()) inv.setItem(i, f);
        }
    }

    public static ItemStack filler(Player viewer) {
        return filler(art(viewer));
    }

    public static ItemStack filler(boolean art) {
        ItemStack it = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        var m = it.getItemMeta();
        m.displayName(Component.text(" "));
        // The hidden tooltip is also how isFiller tells filler from real buttons.
        // With the pack, the pane is drawn with a blank model instead.
        m.setHideTooltip(true);
        if (art) m.setItemModel(BLANK);
        it.setItemMeta(m);
        return it;
    }

    /** True for this plugin's empty placeholder, not for an arbitrary glass pane. */
    public static boolean isFiller(ItemStack it) {
        // A black pane without meta, or without the hidden tooltip, is not treated as filler.
        return it != null
                && it.getType() == Material.BLACK_STAINED_GLASS_PANE
                && it.hasItemMeta()
                && it.getItemMeta().isHideTooltip();
    }

    private static final NamespacedKey BLANK =
            new NamespacedKey("botchedskills", "ui_blank");

    public static ItemStack button(Material material, String name, List<String> lore) {
        ItemStack it = new ItemStack(material);
        var m = it.getItemMeta();
        m.displayName(name(name));
        if (lore != null && !lore.isEmpty()) m.lore(lore(lore));
        // Adds every item flag, which hides attribute and similar extra tooltip lines.
        m.addItemFlags(ItemFlag.values());
        it.setItemMeta(m);
        return it;
    }

    public static ItemStack button(Material material, String name, String... lore) {
        // List.of rejects null elements, so a null lore line throws here, whereas the List
        // overload turns nulls into empty lines.
        return button(material, name, List.of(lore));
    }

    public static ItemStack close() {
        return button(Material.BARRIER, "<red>Close");
    }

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

    /** Bottom-row slot roles used across this plugin. */
    public static int closeSlot(int size) { return size - 1; }
    /**
     * Slots count back from the end; for size 54 this gives close 53, next 52, previous 51 and
     * info 49.
     */
    public static int nextSlot(int size) { return size - 2; }
    public static int previousSlot(int size) { return size - 3; }
    public static int infoSlot(int size) { return size - 5; }

    public static Component name(String s) {
        // White is used only where parse set no color, and the final call always turns italics
        // off, overriding the item name's default italic.
        return parse(s)
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)
                .colorIfAbsent(NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false);
    }

    public static List<Component> lore(List<String> lines) {
        List<Component> out = new ArrayList<>();
        for (String l : lines) {
            // A null line becomes an empty line, so the lines after it keep their positions.
            out.add(parse(l == null ? "" : l)
                    .colorIfAbsent(NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
        }
        return out;
    }

    /** Gives an already-built component the default item text style (gray for lore, white for names,
     *  no italics) while keeping its own colors, hover and click events. */
    public static Component clean(Component c, boolean lore) {
        return c
                .colorIfAbsent(lore ? NamedTextColor.GRAY : NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Parses a display string. Strings with legacy ampersand or section codes are read as legacy
     * text; everything else as MiniMessage, falling back to plain text if that fails.
     */
    public static Component parse(String s) {
        if (s == null || s.isEmpty()) return Component.empty();
        if (LEGACY.matcher(s).find()) {
            // § is turned into & so one ampersand reader handles both code styles; MiniMessage
            // tags in such a string are not read.
            return LegacyComponentSerializer.legacyAmpersand().deserialize(s.replace('§', '&'));
        }
        try {
            return MM.deserialize(s); // MiniMessage: <red>, <#ff6699>, <gold>, <b>, <click:run_command:/x>…
        } catch (RuntimeException e) {
            return Component.text(s);
        }
    }

    public static String plain(String s) {
        return s == null ? "" : PlainTextComponentSerializer.plainText().serialize(parse(s));
    }

    public static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** Pixel width of the text in the default font; characters outside printable ASCII count as 6. */
    public static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters outside space to tilde count as 6; the rest read one digit from WIDTHS at
            // the character code minus 32.
            w += c < ' ' || c > '~' ? 6 : WIDTHS.charAt(c - 32) - '0';
        }
        return w;
    }

    public static String fit(String s, int max) {
        // Both checks compare width minus 1 against max, the same measure the title layout uses.
        if (width(s) - 1 <= max) return s;
        String out = s;
        while (!out.isEmpty() && width(out + "...") - 1 > max) out = out.substring(0, out.length() - 1);
        return out.stripTrailing() + "...";
    }

    /** Builds a horizontal cursor move of {@code n} pixels from the pack's power-of-two space glyphs. */
    static String shift(int n) {
        StringBuilder sb = new StringBuilder();
        boolean neg = n < 0;
        int left = Math.abs(n);
        // Works greedily from 512 down: n = -169 gives 128 + 32 + 8 + 1 as four NEG glyphs, n = 0
        // gives an empty string, and amounts above 1023 repeat the 512 glyph.
        for (int i = 9; i >= 0; i--) {
            while (left >= (1 << i)) {
                sb.append((char) ((neg ? NEG0 : POS0) + i));
                left -= 1 << i;
            }
        }
        return sb.toString();
    }
}
