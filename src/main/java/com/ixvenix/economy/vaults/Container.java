/*
 * Keeps paged item storage in memory, where each of a page's 36 slots holds one prototype item and
 * a count that may go past the vanilla stack size, up to that size times the subclass's
 * multiplier. Every edit writes the slot array in data first and then calls render, which copies
 * the slot into whichever page inventories already exist for either view mode. page() builds a
 * mode's inventory on first request, registers it, fills it and draws the subclass's nav.
 * readPages and snapshot convert the same data to and from yml, and changed() records the dirty
 * flag, the edit time and the editor.
 */
package com.ixvenix.economy.vaults;

import com.ixvenix.economy.vaults.ui.Ui;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stores the items shared by the backpacks and the clan vault: numbered pages
 * of 36 item slots, shown in one inventory per page and view mode.
 *
 * <p>Every slot holds an {@link Slot item + count pair}: the capacity per slot
 * is the item's vanilla stack size times the stack multiplier the subclass
 * resolves to.
 */
abstract class Container {

    /** Holds which page a vault inventory shows, so its GUI clicks route back here. */
    static final class PageHolder implements InventoryHolder {
        final Container container;
        final int page;
        final boolean art;
        /**
         * Filled in right after Bukkit.createInventory returns, because the inventory needs this
         * holder to exist first; getInventory returns null before then.
         */
        Inventory inv;
        PageHolder(Container c, int p, boolean a) { container = c; page = p; art = a; }
        @Override
        public Inventory getInventory() { return inv; }
    }

    /** One stored slot: a single-item prototype plus an amount up to its capacity. */
    static final class Slot {
        final ItemStack item;  // clean prototype, amount 1
        int amount;

        /**
         * Keeps a one-item copy and tracks the count separately, so amount can pass what a single
         * ItemStack could carry, such as 320 cobblestone.
         */
        Slot(ItemStack item, int amount) {
            this.item = item.asOne();
            this.amount = amount;
        }

        /** What one unstacked slot could hold at most - the vanilla stack size. */
        int vanillaMax() { return Math.max(1, item.getMaxStackSize()); }

        /**
         * Copies the prototype with the given amount; nothing here caps n, so snapshot only calls
         * it for amounts within the vanilla stack size.
         */
        ItemStack take(int n) {
            ItemStack out = item.clone();
            out.setAmount(n);
            return out;
        }
    }

    final VaultsModule plugin;
    /** One inventory per page per view mode, created on first need and shared
     *  by every viewer of that page in that mode. */
    final Map<Integer, Inventory> pages = new TreeMap<>();

    /** Stable key for a page's view. */
    static int key(int page, boolean art) { return page * 2 + (art ? 1 : 0); }
    /** Label for a page number in inventory titles. */
    String right(int page) { return "Page " + (page + 1); }
    /**
     * Page number to its slot array; a null entry is an empty slot. Arrays appear lazily through
     * pageData, and the TreeMap keeps pages ascending for snapshot and highestUsed.
     */
    final Map<Integer, Slot[]> data = new TreeMap<>();
    boolean dirty;        // changed since the last save
    long changedAt;       // when it was last changed
    final Set<UUID> touched = new HashSet<>(); // players who changed it
    /** Purchased upgrades, written to snapshots. */
    int bought;
    /** Stack multiplier, written to snapshots. */
    int stack = 1;

    Container(VaultsModule plugin) {
        this.plugin = plugin;
    }

    abstract File file();
    abstract String title(int page);
    /** Pages this container offers. */
    abstract int maxPages();
    /** Pages currently unlocked/purchased. */
    abstract int unlocked();
    /** The item-stack multiplier this subclass resolves to. */
    abstract int stackSize();
    /** Re-draws the nav buttons (frame) of a page's GUI. */
    abstract void drawNav(int page, Inventory inv);
    /** Subclass-specific snapshot fields. */
    abstract void writeExtra(YamlConfiguration yml);

    /**
     * Creates an all-empty array on first use, so even a read through here adds the page to data;
     * empty pages add nothing to counts or snapshots.
     */
    Slot[] pageData(int page) {
        return data.computeIfAbsent(page, k -> new Slot[Gui.STORAGE]);
    }

    /**
     * Reads without creating anything: a missing page or an index outside 0 to 35 gives null, the
     * same as an empty slot.
     */
    Slot slot(int page, int s) {
        Slot[] d = data.get(page);
        return d == null || s < 0 || s >= Gui.STORAGE ? null : d[s];
    }

    /** Capacity of one slot for this item: the vanilla stack times the multiplier. */
    int capacity(ItemStack item) {
        // Worked values with multiplier 5: a 64-stack item gets 320, a 16-stack item 80, and an
        // unstackable item stays at 1 whatever the multiplier. A stackSize below 1 counts as 1.
        int max = Math.max(1, item.getMaxStackSize());
        return max <= 1 ? 1 : max * Math.max(1, stackSize());
    }

    /**
     * No capacity or bounds check here, so s must be 0 to 35. A null item or an amount of zero or
     * less empties the slot.
     */
    void set(int page, int s, ItemStack item, int amount) {
        Slot[] d = pageData(page);
        d[s] = item == null || amount <= 0 ? null : new Slot(item, amount);
        render(page, s);
    }

    void setAmount(int page, int s, int amount) {
        Slot[] d = pageData(page);
        if (d[s] == null) return;
        if (amount <= 0) d[s] = null; else d[s].amount = amount;
        render(page, s);
    }

    /**
     * Stores a stack: merges into matching partial slots up to each slot's
     * capacity (ascending by slot index, like vanilla merge-in), then fills the
     * lowest empty slots up to capacity. Returns how much actually fit.
     */
    int add(int page, ItemStack item, int amount) {
        Slot[] d = pageData(page);
        int cap = capacity(item);
        int left = amount;
        // First pass tops up similar partial slots. Example with capacity 320, slot 0 holding 300
        // of the item and slots 2 and 3 empty: adding 400 puts 20 into slot 0, then the second
        // pass puts 320 into slot 2 and 60 into slot 3, returning 400.
        for (int s = 0; s < Gui.STORAGE && left > 0; s++) {
            if (d[s] == null || !d[s].item.isSimilar(item) || d[s].amount >= cap) continue;
            int add = Math.min(left, cap - d[s].amount);
            d[s].amount += add;
            left -= add;
            render(page, s);
        }
        // Runs only for what the merge pass left, each new slot taking at most one capacity. A
        // zero or negative amount skips both loops and returns 0.
        for (int s = 0; s < Gui.STORAGE && left > 0; s++) {
            if (d[s] != null) continue;
            int add = Math.min(left, cap);
            d[s] = new Slot(item, add);
            left -= add;
            render(page, s);
        }
        return amount - left;
    }

    /**
     * The stack a GUI slot should show: vanilla stack size, with an explicit
     * "Stored: x / y" lore line whenever the slot holds (or could hold) more
     * than vanilla - so 320 items never masquerade as a full 64-stack.
     */
    ItemStack display(Slot sl) {
        ItemStack show = sl.item.clone();
        int max = sl.vanillaMax();
        // The shown count is clamped to 1 through the vanilla stack size, so 320 stored of a
        // 64-stack item shows 64.
        show.setAmount(Math.max(1, Math.min(sl.amount, max)));
        int cap = capacity(sl.item);
        // The lore line also appears when capacity beats the vanilla stack but the slot holds
        // little: 10 of a 64-stack item with multiplier 5 shows 10 and Stored: 10 / 320.
        if (cap > max || sl.amount > max) {
            ItemMeta meta = show.getItemMeta();
            if (meta != null) {
                // Appends to a copy of the clone's lore, after any lore the item already has, so
                // the stored prototype is left as it was.
                List<Component> lore = meta.hasLore() && meta.lore() != null
                        ? new java.util.ArrayList<>(meta.lore()) : new java.util.ArrayList<>();
                lore.add(Text.item("&7Stored: &f" + String.format("%,d", sl.amount)
                        + " &8/ &f" + String.format("%,d", cap)));
                meta.lore(lore);
                show.setItemMeta(meta);
            }
        }
        return show;
    }

    /** Mirrors one stored slot into both mode views. */
    void render(int page, int s) {
        Slot sl = null;
        boolean read = false;
        for (boolean art : new boolean[]{false, true}) {
            Inventory inv = pages.get(key(page, art));
            if (inv == null) continue;
            // The slot is looked up once, and only when at least one view of the page exists.
            if (!read) { sl = slot(page, s); read = true; }
            inv.setItem(s, sl == null ? null : display(sl));
        }
    }

    /** Mirrors all 36 slots of a page into both mode views. */
    void renderPage(int page) {
        for (int s = 0; s < Gui.STORAGE; s++) render(page, s);
    }

    /** The page's view for this player's mode, created on first need. */
    Inventory page(int pageNo, Player viewer) {
        // Viewers in the same mode share one inventory, so an edit one of them makes is seen by
        // all.
        boolean art = Ui.art(viewer);
        Inventory inv = pages.get(key(pageNo, art));
        if (inv != null) return inv;
        PageHolder h = new PageHolder(this, pageNo, art);
        inv = Bukkit.createInventory(h, Gui.SIZE, Ui.title(art, 5,
                title(pageNo), right(pageNo), true));
        h.inv = inv;
        // Registered before renderPage, since render only writes into inventories found in pages;
        // the other way round the new view would open blank.
        pages.put(key(pageNo, art), inv);
        renderPage(pageNo);
        drawNav(pageNo, inv);
        return inv;
    }

    /** Re-draws the nav of every page view. */
    void refreshNav() {
        for (Map.Entry<Integer, Inventory> e : pages.entrySet()) {
            // Dividing the view key by 2 gives its page back, e.g. key 7 is page 3 in art mode.
            drawNav(e.getKey() / 2, e.getValue());
        }
    }

    /** Re-renders every open page of every mode. */
    void refreshAll() {
        Set<Integer> done = new HashSet<>();
        for (Map.Entry<Integer, Inventory> e : pages.entrySet()) {
            // done stops a page with both mode views from being rendered twice, as renderPage
            // already covers both; nav is still drawn once per inventory.
            if (done.add(e.getKey() / 2)) renderPage(e.getKey() / 2);
            drawNav(e.getKey() / 2, e.getValue());
        }
    }

    /** Highest page holding items, or -1 when everything is empty. */
    int highestUsed() {
        int hi = -1;
        for (Map.Entry<Integer, Slot[]> e : data.entrySet()) {
            if (count(e.getValue()) > 0) hi = Math.max(hi, e.getKey());
        }
        return hi;
    }

    /** True when no page holds any items. */
    boolean isEmpty() {
        return highestUsed() < 0;
    }

    /** Total stored item amount, over every page. */
    long itemCount() {
        // Summed as long so large multiplied counts across many pages stay in range.
        long n = 0;
        for (Slot[] d : data.values()) n += count(d);
        return n;
    }

    private static long count(Slot[] d) {
        long n = 0;
        for (Slot sl : d) if (sl != null) n += sl.amount;
        return n;
    }

    /** Marks the in-memory data changed and records who changed it. */
    void changed(Player by) {
        dirty = true;
        changedAt = System.currentTimeMillis();
        if (by != null) touched.add(by.getUniqueId());
    }

    /** Every player currently looking at this container, in any of its views. */
    List<HumanEntity> viewers() {
        List<HumanEntity> out = new java.util.ArrayList<>();
        for (Inventory inv : pages.values()) out.addAll(inv.getViewers());
        return out;
    }

    /** Kicks everyone off this container. */
    void closeAll() {
        for (HumanEntity h : viewers()) h.closeInventory();
    }

    /** Loads the page map from a yml section (keys are page numbers). */
    void readPages(ConfigurationSection sec) {
        if (sec == null) return;
        // Page keys that are not integers, are negative, or are not sections are skipped.
        for (String pk : sec.getKeys(false)) {
            int p;
            try { p = Integer.parseInt(pk); } catch (NumberFormatException e) { continue; }
            ConfigurationSection ps = sec.getConfigurationSection(pk);
            if (ps == null || p < 0) continue;
            Slot[] d = pageData(p);
            for (String sk : ps.getKeys(false)) {
                try {
                    int s = Integer.parseInt(sk);
                    if (s < 0 || s >= Gui.STORAGE) continue;
                    int amount; ItemStack it;
                    String raw = ps.getString(sk, "");
                    int colon = raw.indexOf(':');
                    // A colon after at least one character marks the counted form; otherwise the
                    // count comes from the decoded stack itself.
                    if (colon > 0) {
                        // "<amount>:<item>" - the stored-count form for slots
                        // that can exceed one vanilla stack.
                        amount = Integer.parseInt(raw.substring(0, colon));
                        it = Store.decode(raw.substring(colon + 1));
                    } else {
                        it = Store.decode(raw);
                        amount = it.getAmount();
                    }
                    // Null, air and non-positive entries are dropped. The count is kept as read,
                    // even above this container's current capacity.
                    if (it == null || it.getType().isAir() || amount <= 0) continue;
                    d[s] = new Slot(it, amount);
                } catch (Exception e) {
                    // One bad item must not take the whole vault down with it:
                    // keep the rest, keep this slot's text safe in the file, and
                    // make the failure loud instead of a silent partial load.
                    plugin.getLogger().severe("Couldn't read an item in "
                            + file().getName() + " page " + (p + 1) + " slot " + sk
                            + " (" + e + "). It's kept in the file, but won't show until it can be read.");
                    // Failures, a failed decode or number parse among them, are caught per slot,
                    // so loading goes on with the next slot.
                    plugin.keepBroken(file());
                }
            }
        }
    }

    /** Serializes the whole container to yml text. */
    String snapshot() {
        // Top-level bought and stack come first, then the subclass fields, then one key per
        // occupied slot as pages.<page>.<slot>. Example: 40 cobblestone is written as the plain
        // encoding of a 40-stack, while 320 becomes 320: plus the encoded single item, the two
        // forms readPages tells apart by the colon.
        YamlConfiguration y = new YamlConfiguration();
        y.set("bought", bought);
        y.set("stack", stack);
        writeExtra(y);
        for (Map.Entry<Integer, Slot[]> e : data.entrySet()) {
            Slot[] d = e.getValue();
            for (int s = 0; s < Gui.STORAGE; s++) {
                Slot sl = d[s];
                if (sl == null || sl.amount <= 0) continue;
                // Fits a vanilla stack: the plain item encoding.
                // Over it: "<amount>:<item>".
                String text = sl.amount <= sl.vanillaMax()
                        ? Store.encode(sl.take(sl.amount))
                        : sl.amount + ":" + Store.encode(sl.item);
                y.set("pages." + e.getKey() + "." + s, text);
            }
        }
        return y.saveToString();
    }
}
