/*
 * Runs the /sell command and a 54-slot sell menu, paying in the default currency for items whose
 * type has a positive price in sell.yml and whose meta matches a plain item of that type. load
 * fills the price map that unitPrice reads, so it must run before anything can sell. sellSlots
 * totals a slot range, makes one deposit and clears those slots only after the deposit succeeds.
 * Both the subcommands and the menu's Sell button report the result through report. The Menu
 * holder's done flag is shared by the click, close and closeAll paths, so items are given back at
 * most once and the menu ignores clicks afterwards.
 */
package com.ixvenix.economy.lite;

import com.ixvenix.economy.BotchedEconomyPlugin;
import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionResult;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * /sell. Buys plain items that are on the price list in sell.yml and pays
 * for them in the default currency.
 */
public final class LiteSell implements TabExecutor, Listener {

    /**
     * The top 45 slots (rows one to five) hold items to sell. Slots 45 to 53 form the button row,
     * with Sell in its middle and Close at its right end.
     */
    static final int ITEM_SLOTS = 45;
    static final int SELL_SLOT = 49;
    static final int CLOSE_SLOT = 53;

    private final BotchedEconomyPlugin plugin;
    private final File file;
    /**
     * Read from sell.yml by load. When false, every player subcommand is refused, but reload still
     * works.
     */
    private boolean enabled;
    /**
     * Per-unit prices keyed by item type. Only types that passed load's checks are present, so a
     * lookup miss means the type isn't for sale.
     */
    private final Map<Material, BigDecimal> prices = new EnumMap<>(Material.class);

    public LiteSell(BotchedEconomyPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "sell.yml");
    }

    /**
     * Rebuilds state from sell.yml, copying the bundled default out first if the file is missing.
     * Clearing before reading means a reload drops types removed from the file, and a file without
     * a prices section leaves nothing for sale.
     */
    public void load() {
        if (!file.exists()) plugin.saveResource("sell.yml", false);
        YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
        this.enabled = c.getBoolean("enabled", true);
        this.prices.clear();
        ConfigurationSection sec = c.getConfigurationSection("prices");
        if (sec == null) return;
        for (String k : sec.getKeys(false)) {
            Material m = Material.matchMaterial(k.toUpperCase(Locale.ROOT));
            // Both values are read before either is checked. The -1 fallback makes a value that
            // can't be read as a number fail the above-zero check, so it is skipped with a warning
            // instead of entering the map.
            double v = sec.getDouble(k, -1);
            if (m == null || !m.isItem() || m.isAir()) {
                plugin.getLogger().warning("sell.yml: '" + k + "' isn't an item.");
                continue;
            }
            if (!Double.isFinite(v) || v <= 0) {
                plugin.getLogger().warning("sell.yml: the price for " + k + " has to be above 0.");
                continue;
            }
            // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 is
            // stored as 0.1 rather than its binary expansion.
            this.prices.put(m, BigDecimal.valueOf(v));
        }
    }

    public int priceCount() {
        return prices.size();
    }

    /**
     * The price of this stack's item, or null if it doesn't sell. Items whose
     * meta differs from a plain item's don't sell.
     */
    public BigDecimal unitPrice(ItemStack it) {
        // Null, air and empty stacks never sell, which lets callers pass empty inventory slots
        // straight in.
        if (it == null || it.getType().isAir() || it.getAmount() <= 0) return null;
        BigDecimal p = prices.get(it.getType());
        if (p == null) return null;
        // A stack with meta sells only if the item factory judges its meta equal to a fresh plain
        // meta of the same type. A renamed or enchanted item therefore returns null even though
        // its type is priced.
        if (it.hasItemMeta()) {
            ItemMeta plain = Bukkit.getItemFactory().getItemMeta(it.getType());
            if (plain == null || !Bukkit.getItemFactory().equals(it.getItemMeta(), plain)) return null;
        }
        return p;
    }

    /**
     * Sells every sellable stack in the given slot range and returns what it
     * was worth. Removes them only once the deposit has gone through, so a
     * failed deposit takes nothing.
     */
    BigDecimal sellSlots(Player p, Inventory inv, int from, int to, int[] soldCount) {
        // Slots are remembered so they can be cleared after the deposit; nothing is removed during
        // this pass.
        List<Integer> slots = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        for (int i = from; i < to; i++) {
            ItemStack it = inv.getItem(i);
            BigDecimal unit = unitPrice(it);
            if (unit == null) continue;
            slots.add(i);
            // Worked example: 64 wheat at 0.5 plus 10 of an item at 2 gives 32.0 + 20 = 52.0, with
            // a count of 74.
            total = total.add(unit.multiply(BigDecimal.valueOf(it.getAmount())));
            count += it.getAmount();
        }
        // The count is written back before any early return, including a failed deposit. In that
        // case report ignores it because it checks for the null result first.
        soldCount[0] = count;
        // When nothing qualifies, no deposit is attempted. ZERO together with a count of 0 tells
        // report to say nothing sold.
        if (slots.isEmpty()) return BigDecimal.ZERO;

        Currency cur = plugin.economy().defaultCurrency();
        // One deposit covers the whole batch, so a refused deposit leaves every stack in place.
        // The null return tells the caller it failed.
        TransactionResult r = plugin.economy().deposit(p.getUniqueId(), cur.id(), total,
                "Sold " + count + " items");
        if (!r.success()) return null;

        for (int i : slots) inv.setItem(i, null);
        return total;
    }

    private String fmt(BigDecimal amount) {
        return plugin.economy().format(plugin.economy().defaultCurrency().id(), amount);
    }

    /**
     * The order of checks tells the outcomes apart: null means the deposit failed, a zero count
     * means nothing qualified, and anything else is a sale.
     */
    private void report(Player p, BigDecimal paid, int count) {
        if (paid == null) {
            Lite.msg(p, "&cThe sale didn't go through (your balance may be at its limit). Nothing was taken.");
        } else if (count == 0) {
            Lite.msg(p, "Nothing there can be sold. Only plain items on the price list are bought.");
        } else {
            Lite.msg(p, "Sold &f" + count + "&7 item" + (count == 1 ? "" : "s")
                    + " for &a" + fmt(paid) + "&7.");
        }
    }

    @Override
    public boolean onCommand(CommandSender s, Command command, String label, String[] args) {
        // With no argument the string is empty and falls through to the default branch, which
        // opens the menu; any unknown word does the same.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";

        // Reload is handled before the player check so the console can run it, and before the
        // enabled check so a disabled shop can still be reloaded.
        if (sub.equals("reload")) {
            if (!s.hasPermission("botchedeconomy.admin")) {
                Lite.msg(s, "&cYou don't have permission for that.");
                return true;
            }
            load();
            Lite.msg(s, "Sell prices reloaded (&f" + prices.size() + "&7 items).");
            return true;
        }
        if (!(s instanceof Player p)) {
            Lite.msg(s, "Only players can sell. Staff: /sell reload.");
            return true;
        }
        if (!p.hasPermission("botchedeconomy.sell")) {
            Lite.msg(p, "&cYou don't have permission for that.");
            return true;
        }
        if (!enabled) {
            Lite.msg(p, "&cThe sell shop isn't turned on on this server.");
            return true;
        }

        int[] n = new int[1];
        switch (sub) {
            case "hand" -> {
                // The held slot is a hotbar index, which equals its index in the player inventory.
                // The range slot to slot + 1 therefore sells just the main-hand stack.
                int slot = p.getInventory().getHeldItemSlot();
                report(p, sellSlots(p, p.getInventory(), slot, slot + 1, n), n[0]);
            }
            // Slots 0 to 35 are the hotbar and main storage; armour and off-hand slots are left
            // out.
            case "all" -> report(p, sellSlots(p, p.getInventory(), 0, 36, n), n[0]);
            case "price", "worth" -> {
                BigDecimal unit = unitPrice(p.getInventory().getItemInMainHand());
                if (unit == null) {
                    Lite.msg(p, "The item in your hand can't be sold here.");
                    return true;
                }
                // The price is per unit, so the stack's amount gives the total: a unit price of 2
                // on a stack of 16 reports 32 for 16.
                int amt = p.getInventory().getItemInMainHand().getAmount();
                Lite.msg(p, "Worth &a" + fmt(unit) + "&7 each, &a"
                        + fmt(unit.multiply(BigDecimal.valueOf(amt))) + "&7 for " + amt + ".");
            }
            default -> open(p);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command command, String label, String[] args) {
        // Only the first argument is completed. Options are filtered by prefix against the typed
        // text in lower case, and reload is offered only to holders of the admin permission.
        if (args.length != 1) return List.of();
        List<String> out = new ArrayList<>();
        List<String> opts = new ArrayList<>(List.of("hand", "all", "price"));
        if (s.hasPermission("botchedeconomy.admin")) opts.add("reload");
        for (String o : opts) {
            if (o.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(o);
        }
        return out;
    }

    // ---- menu -----------------------------------------------------------

    static final class Menu implements InventoryHolder {
        Inventory inv;
        boolean done;

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    void open(Player p) {
        Menu m = new Menu();
        // The holder and its inventory point at each other: the holder is passed in at creation,
        // and the inventory is stored back on it.
        m.inv = Bukkit.createInventory(m, 54, Lite.c("&8Sell items"));

        ItemStack pane = button(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        // The whole bottom row is filled with panes first, and the three buttons then overwrite
        // slots 45, 49 and 53.
        for (int i = ITEM_SLOTS; i < 54; i++) m.inv.setItem(i, pane);
        m.inv.setItem(45, button(Material.BOOK, "&eHow it works", List.of(
                "&7Put items in, then press &aSell&7.",
                "&7Items that can't be sold are",
                "&7given back when you close this.",
                "&8Only plain items sell.")));
        m.inv.setItem(SELL_SLOT, button(Material.EMERALD, "&aSell", List.of(
                "&7Sells everything above that", "&7is on the price list.")));
        m.inv.setItem(CLOSE_SLOT, button(Material.BARRIER, "&cClose", List.of(
                "&7Gives back what's left.")));
        p.openInventory(m.inv);
    }

    /**
     * Every button carries this key in its persistent data, in addition to its custom name and
     * lore.
     */
    private static final NamespacedKey BUTTON =
            new NamespacedKey("botchedeconomy", "lite_sell_button");

    private static ItemStack button(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Lite.c(name));
        List<Component> l = new ArrayList<>();
        for (String s : lore) l.add(Lite.c(s));
        meta.lore(l);
        meta.getPersistentDataContainer().set(BUTTON, PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * LOWEST priority lets this handler cancel the event before handlers at later priorities run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent e) {
        // Only views whose top inventory belongs to a Menu are handled; clicks in any other
        // inventory pass untouched.
        if (!(e.getView().getTopInventory().getHolder() instanceof Menu m)) return;
        if (m.done) { e.setCancelled(true); return; }
        // Double-click gathering to the cursor could pull items out of the
        // button row, so it isn't allowed here.
        if (e.getAction() == InventoryAction.COLLECT_TO_CURSOR) { e.setCancelled(true); return; }

        int raw = e.getRawSlot();
        // Raw slots 0 to 44 are the item area, and 54 upward are the player's own inventory.
        // Clicks in either are left alone, so items move freely between the two.
        if (raw < ITEM_SLOTS || raw >= 54) return;
        // The bottom row is decoration and buttons.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (raw == SELL_SLOT) {
            int[] n = new int[1];
            // Sell pays for the item area only. Unsellable stacks stay put until the menu closes
            // and giveBack returns them.
            report(p, sellSlots(p, m.inv, 0, ITEM_SLOTS, n), n[0]);
        } else if (raw == CLOSE_SLOT) {
            // Close on the next tick rather than inside the click event.
            plugin.getServer().getScheduler().runTask(plugin, p::closeInventory);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent e) {
        // A drag is cancelled as a whole if any slot it touches is in the button row, even when
        // its other slots are in the item area.
        if (!(e.getView().getTopInventory().getHolder() instanceof Menu)) return;
        for (int raw : e.getRawSlots()) {
            if (raw >= ITEM_SLOTS && raw < 54) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * MONITOR runs after handlers at every other priority.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent e) {
        // This path is reached both on a normal close and on the delayed close from the Close
        // button.
        if (e.getInventory().getHolder() instanceof Menu m) giveBack(e.getPlayer(), m);
    }

    private void giveBack(HumanEntity who, Menu m) {
        // The done flag means the return happens only once. closeAll calls giveBack and then
        // closes the inventory, and the close event that follows finds done already true.
        if (m.done) return;
        m.done = true;
        for (int i = 0; i < ITEM_SLOTS; i++) {
            ItemStack it = m.inv.getItem(i);
            if (it == null || it.getType().isAir()) continue;
            // The slot is emptied before the stack is handed over, so the item is never in both
            // the menu and the player's inventory.
            m.inv.setItem(i, null);
            // addItem returns whatever didn't fit, and that remainder is dropped at the player's
            // location rather than lost.
            for (ItemStack left : who.getInventory().addItem(it).values()) {
                who.getWorld().dropItemNaturally(who.getLocation(), left);
            }
        }
    }

    /** Gives back the items in every open sell menu and closes it. */
    public void closeAll() {
        // No list of open menus is kept, so they are found through each online player's current
        // view.
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof Menu m) {
                giveBack(p, m);
                p.closeInventory();
            }
        }
    }
}
