/*
 * Decides what players may do in the module's windows and reacts when they leave them. onClick
 * sorts each click by the top inventory's holder. Button-only screens cancel everything and run
 * button ids on the next tick. Storage pages check the session, then ownership or rights, and
 * storageClick cancels the event and moves items by hand through the Container. take handles
 * removal, the take limit and the log. Closing, quitting and changing worlds end sessions, flush
 * dirty containers and unload idle backpacks. Join reminders and the /clan vault redirect with its
 * tab completion complete it.
 */
package com.ixvenix.economy.vaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * All the inventory-interaction lockdown lives here:
 *
 * Locked pages, the stack upgrade screen and the settings screen are cancelled
 * across the whole click surface, and only items that carry a button id act.
 * Open pages (a backpack, or the open clan vault) hand off to storageClick.
 *
 * There every click on the top inventory is cancelled and done by hand: a
 * left-click pickup takes min(amount, vanilla stack max), so a stack deeper than
 * one vanilla stack is never handed over whole; a swap only happens in backpacks,
 * when the stack fits the cursor and it isn't a right-click. Clicks other than
 * plain and shift left/right do nothing. Dragging over the top inventory is
 * cancelled.
 */
final class VaultListener implements Listener {

    private final VaultsModule plugin;

    VaultListener(VaultsModule plugin) { this.plugin = plugin; }

    /**
     * Treats null, any air type and a non-positive amount alike as an empty stack.
     */
    private static boolean air(ItemStack it) {
        return it == null || it.getType().isAir() || it.getAmount() <= 0;
    }

    // -------------------------------------------------------------- ui ----

    @EventHandler(priority = EventPriority.LOW)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Inventory top = e.getView().getTopInventory();
        InventoryHolder holder = top.getHolder(false);

        // locked page screen: fully cancelled, only real buttons act
        if (holder instanceof VaultsModule.LockedHolder lh) {
            e.setCancelled(true);
            // Raw slots below the top size are the screen's own slots. Clicks in the player's
            // inventory, and the negative raw slot outside the window, are cancelled but do
            // nothing.
            if (e.getRawSlot() >= 0 && e.getRawSlot() < top.getSize())
                lockedClick(p, lh, e.getRawSlot(), e.getCurrentItem());
            return;
        }
        // the stack upgrade screen: fully cancelled, only real buttons act
        if (holder instanceof VaultsModule.StackHolder st) {
            e.setCancelled(true);
            if (e.getRawSlot() >= 0 && e.getRawSlot() < top.getSize()) {
                String id = Gui.id(e.getCurrentItem());
                // Button actions are deferred a tick because they open or close inventories, which
                // Bukkit does not allow during a click event.
                if (id != null) Bukkit.getScheduler().runTask(plugin.host(), () -> {
                    // the window can have been swapped while this tick was queued
                    if (p.getOpenInventory().getTopInventory().getHolder(false) != st) return;
                    switch (id) {
                        case "close" -> p.closeInventory();
                        case "back" -> plugin.reopen(p, st.container, st.page, st.mode);
                        case "buystack" -> plugin.buyStack(p, st);
                        default -> {}
                    }
                });
            }
            return;
        }
        // the clan settings screen: fully cancelled, only real buttons act
        if (holder instanceof SettingsMenu.Holder sh) {
            e.setCancelled(true);
            if (e.getRawSlot() >= 0 && e.getRawSlot() < top.getSize())
                SettingsMenu.click(plugin, p, sh, e.getRawSlot(), e.getClick());
            return;
        }
        // Only PageHolder windows go on to the storage logic below.
        if (!(holder instanceof Container.PageHolder ph)) return; // other plugins' GUIs: don't touch

        VaultsModule.Session s = plugin.session(p);
        // The session must refer to the very same container object as the window, compared by
        // reference.
        if (s == null || s.container() != ph.container) {
            // a page window without a matching session: nothing may be done in it,
            // so the click is cancelled and the window closed
            e.setCancelled(true);
            Bukkit.getScheduler().runTask(plugin.host(), () -> p.closeInventory());
            return;
        }

        // Any other Container type falls through with the click left uncancelled.
        if (ph.container instanceof Backpack bp) backpackClick(e, p, bp, ph, s, top);
        else if (ph.container instanceof ClanVault v) vaultClick(e, p, v, ph, s, top);
    }

    // backpack: only the owner, or staff with the admin permission in admin mode

    private void backpackClick(InventoryClickEvent e, Player p, Backpack bp, Container.PageHolder ph,
                               VaultsModule.Session s, Inventory top) {
        // In admin mode the permission is what counts. Otherwise the clicker's UUID must match the
        // backpack owner.
        boolean admin = s.mode() == VaultsModule.Mode.ADMIN;
        if ((admin && !p.hasPermission("botchedvaults.admin"))
                || (!admin && !bp.owner.equals(p.getUniqueId()))) {
            e.setCancelled(true);
            Bukkit.getScheduler().runTask(plugin.host(), () -> p.closeInventory());
            return;
        }
        // Pages are zero-based. With unlocked() at 2, pages 0 and 1 work, and page 2 (shown as
        // Page 3) closes. Admin mode skips this check.
        if (!admin && ph.page >= bp.unlocked()) {
            e.setCancelled(true);   // open a page you no longer own and it shuts
            Bukkit.getScheduler().runTask(plugin.host(), () -> p.closeInventory());
            VaultsModule.msg(p, "Page " + (ph.page + 1) + " is locked now."
                    + " Its items are kept safe until it's unlocked again.");
            return;
        }
        // full rights in a backpack, no take limit
        VaultsModule.Rights free = new VaultsModule.Rights(true, true, true, -1, null, "");
        storageClick(e, p, bp, ph, s, top, free);
    }

    // clan vault: rights can change mid-session, so they are checked on each click

    private void vaultClick(InventoryClickEvent e, Player p, ClanVault v, Container.PageHolder ph,
                            VaultsModule.Session s, Inventory top) {
        // same transfer logic as backpacks, but with rights and a take limit mixed in
        // null here asks for the rights lazily inside storageClick
        storageClick(e, p, v, ph, s, top, null);
    }

    private void storageClick(InventoryClickEvent e, Player p, Container c, Container.PageHolder ph,
                              VaultsModule.Session s, Inventory top, VaultsModule.Rights preset) {
        int raw = e.getRawSlot();
        boolean inTop = raw >= 0 && raw < top.getSize();
        InventoryAction a = e.getAction();
        ClickType click = e.getClick();
        boolean clan = c instanceof ClanVault;
        String where = clan ? "the clan vault" : "a backpack";

        // bottom inventory shift-click pulls INTO the vault
        if (!inTop) {
            // A double-click collect would gather matching items from the vault page onto the
            // cursor, bypassing the manual transfer.
            if (a == InventoryAction.COLLECT_TO_CURSOR || click == ClickType.DOUBLE_CLICK) {
                e.setCancelled(true); // would rake up items from the vault page
                return;
            }
            // Other clicks in the player's own inventory go through untouched.
            if (a != InventoryAction.MOVE_TO_OTHER_INVENTORY) return;
            e.setCancelled(true);
            if (raw < 0 || e.getClickedInventory() == null) return;
            // Rights are looked up before any item is read, so losing view access closes the
            // window even on an empty slot.
            VaultsModule.Rights r = preset != null ? preset : plugin.rights(p, (ClanVault) c, ph.page, s.mode());
            if (!r.view()) { close(p, r.why()); return; }
            ItemStack item = e.getCurrentItem();
            if (air(item)) return;
            if (!r.deposit()) {
                VaultsModule.msg(p, s.mode() == VaultsModule.Mode.RECOVERY
                        ? "This vault is take-out only now." : "Your rank can't put items in the clan vault.");
                return;
            }
            if (plugin.blocked(item)) { VaultsModule.msg(p, "&f" + Gui.pretty(item) + " &7can't go in " + where + " on this server."); return; }
            ItemStack copy = item.clone();
            // The return value is how many were stored. Example: a stack of 64 with room for 40 on
            // the page gives moved 40, and 24 stay in the player's slot.
            int moved = c.add(ph.page, copy, copy.getAmount());
            if (moved <= 0) { VaultsModule.msg(p, "This page is full."); return; }
            int left = copy.getAmount() - moved;
            if (left <= 0) e.getClickedInventory().setItem(e.getSlot(), null);
            else { ItemStack rest = copy.clone(); rest.setAmount(left); e.getClickedInventory().setItem(e.getSlot(), rest); }
            deposited(p, c, ph.page, copy, moved);
            return;
        }

        // From here every click on the top inventory is cancelled; all changes go through the
        // Container and the cursor by hand.
        e.setCancelled(true);

        // a button in the control row, handled next tick
        if (raw >= Gui.STORAGE) {
            ItemStack button = top.getItem(raw);
            Bukkit.getScheduler().runTask(plugin.host(), () -> nav(p, c, ph.page, s.mode(), button, click));
            return;
        }

        // everything else behaves like a chest: real amounts, real rights
        if (click != ClickType.LEFT && click != ClickType.RIGHT
                && click != ClickType.SHIFT_LEFT && click != ClickType.SHIFT_RIGHT) return;

        VaultsModule.Rights r = preset != null ? preset : plugin.rights(p, (ClanVault) c, ph.page, s.mode());
        if (!r.view()) { close(p, r.why()); return; }

        // A null slot means nothing is stored at that position.
        Container.Slot slot = c.slot(ph.page, raw);
        ItemStack cursor = p.getItemOnCursor();

        // shift-click: the whole stack, straight to your inventory
        if (click.isShiftClick()) {
            if (slot == null) return;
            // Asks for the full stored amount, not one vanilla stack; take splits it into
            // inventory-sized chunks.
            take(p, c, ph, s, r, raw, slot, slot.amount, false);
            return;
        }

        if (!air(cursor)) {
            // a different item under the cursor swaps, but only in backpacks
            boolean swap = !clan && slot != null && !slot.item.isSimilar(cursor);
            if (!swap && !r.deposit()) {
                VaultsModule.msg(p, s.mode() == VaultsModule.Mode.RECOVERY
                        ? "This vault is take-out only now." : "Your rank can't put items in the clan vault.");
                return;
            }
            if (plugin.blocked(cursor)) { VaultsModule.msg(p, "&f" + Gui.pretty(cursor) + " &7can't go in " + where + " on this server."); return; }
            if (swap) {
                // only when the stored stack fits the cursor, as vanilla would swap
                if (slot.amount <= slot.vanillaMax() && !click.isRightClick()) {
                    ItemStack out = slot.take(slot.amount);
                    ItemStack in = cursor.clone();
                    c.set(ph.page, raw, in, in.getAmount());
                    p.setItemOnCursor(out);
                    c.changed(p);
                    return;
                }
                return;
            }
            // In a clan vault a different item never swaps, so the click does nothing.
            if (slot != null && !slot.item.isSimilar(cursor)) return; // would swap: not in the clan vault
            int want = click.isRightClick() ? 1 : cursor.getAmount();
            int have = slot == null ? 0 : slot.amount;
            // Capacity is per slot and counts what is already there. Example: capacity 256, 250
            // stored and a cursor of 20 on left-click gives amount 6, and the cursor keeps 14.
            int amount = Math.min(want, c.capacity(cursor) - have);
            if (amount <= 0) return;
            ItemStack item = cursor.clone();
            if (slot == null) c.set(ph.page, raw, item, amount);
            else c.setAmount(ph.page, raw, have + amount);
            int rest = cursor.getAmount() - amount;
            if (rest <= 0) p.setItemOnCursor(null);
            else { ItemStack back = cursor.clone(); back.setAmount(rest); p.setItemOnCursor(back); }
            // item keeps the cursor's full amount; deposited logs the amount actually stored.
            deposited(p, c, ph.page, item, amount);
            return;
        }

        if (slot == null) return;
        // Example: 100 stored with max 64 gives 64 on left-click. A right-click gives (64+1)/2 =
        // 32, and on 5 stored it gives 3, rounding up.
        int stackAmt = Math.min(slot.amount, slot.vanillaMax()); // at most one vanilla stack is lifted
        int want = click.isRightClick() ? (stackAmt + 1) / 2 : stackAmt;
        take(p, c, ph, s, r, raw, slot, want, true);
    }

    /**
     * Takes up to want items out of a slot, either onto the empty cursor (one vanilla
     * stack at most) or into the player's inventory, stopping at the first part that
     * doesn't fit. In a clan vault the take limit applies and the take is logged.
     */
    private void take(Player p, Container c, Container.PageHolder ph, VaultsModule.Session s, VaultsModule.Rights r,
                      int raw, Container.Slot slot, int want, boolean toCursor) {
        // Take rights are checked before anything else, so a view-only rank gets the message even
        // on an empty cursor.
        if (!r.take()) {
            VaultsModule.msg(p, "Your rank can only " + (r.deposit() ? "put items in." : "look in the clan vault."));
            return;
        }
        if (toCursor && !air(p.getItemOnCursor())) return; // lifting onto an occupied cursor: no

        ClanVault v = c instanceof ClanVault cv ? cv : null;
        // A limit of 0 blocks taking entirely, and a negative limit skips this block. Example:
        // limit 64 with 50 taken today leaves 14, so a want of 32 becomes 14.
        if (v != null && r.limit() >= 0) {
            int left = r.limit() - v.taken(p.getUniqueId());
            if (left <= 0) {
                VaultsModule.msg(p, r.limit() == 0
                        ? "Your rank can't take items out of the clan vault."
                        : "You've taken your limit for today (&f" + r.limit()
                        + "&7 items). It resets at midnight.");
                return;
            }
            want = Math.min(want, left);
        }
        want = Math.min(want, slot.amount);
        if (want <= 0) return;

        int took, notFit = 0;
        // addItem returns what didn't fit. Example: want 150 with max 64 makes chunks of 64, 64
        // and 22. If only 10 of the second chunk fit, took is 74, notFit is 76, and the loop
        // stops.
        if (!toCursor) { // into your inventory: move semantics, with a report
            took = 0;
            int max = slot.vanillaMax(); // a single inventory slot holds this at most
            while (took < want) {
                int chunk = Math.min(max, want - took);
                Map<Integer, ItemStack> leftover =
                        p.getInventory().addItem(slot.take(chunk));
                int nf = 0;
                for (ItemStack it : leftover.values()) nf += it.getAmount();
                took += chunk - nf;
                if (nf > 0) { notFit = want - took; break; } // the inventory is full
            }
            if (took <= 0) { VaultsModule.msg(p, "Your inventory is full."); return; }
        } else { // into the cursor: one stack, the cursor caps it
            // The cursor gets at most one vanilla stack, whatever want is.
            took = Math.min(want, slot.vanillaMax());
            p.setItemOnCursor(slot.take(took));
        }

        String name = Gui.pretty(slot.item);
        // The stored amount is lowered only here, by took, so items that didn't reach the player
        // stay counted in the slot.
        c.setAmount(ph.page, raw, slot.amount - took);
        c.changed(p);
        if (v == null) return; // backpacks: no take limit and no log
        v.addTaken(p.getUniqueId(), took);
        v.log("&f" + who(p, s) + " &ctook &f" + took + "x " + name + " &8(page " + (ph.page + 1) + ")");
        // Reached only with a positive or negative limit, since 0 returned earlier. Unlimited
        // takes report only a partial fit.
        if (r.limit() > 0) {
            int left = Math.max(0, r.limit() - v.taken(p.getUniqueId()));
            VaultsModule.msg(p, "Took &f" + took + "x " + name + "&7. You can take &f" + left + " &7more today.");
        } else if (notFit > 0) {
            VaultsModule.msg(p, "Took &f" + took + "&7; the rest didn't fit in your inventory.");
        }
    }

    /**
     * Who put something in or took it out, for log lines
     */
    private static String who(Player p, VaultsModule.Session s) {
        return s.mode() == VaultsModule.Mode.ADMIN ? p.getName() + " (staff)" : p.getName();
    }

    /**
     * The session is looked up again here; without one, the log falls back to the plain player
     * name.
     */
    private void deposited(Player p, Container c, int page, ItemStack item, int amount) {
        c.changed(p);
        if (c instanceof ClanVault v) {
            VaultsModule.Session s = plugin.session(p);
            v.log("&f" + (s == null ? p.getName() : who(p, s)) + " &aput in &f" + amount + "x "
                    + Gui.pretty(item) + " &8(page " + (page + 1) + ")");
        }
    }
    private void close(Player p, String why) {
        // Closing waits a tick, as it is called from inside click handling. The message is sent at
        // once.
        Bukkit.getScheduler().runTask(plugin.host(), () -> p.closeInventory());
        VaultsModule.msg(p, why);
    }

    /** Click dispatcher for the control row of a storage page. */
    private void nav(Player p, Container c, int page, VaultsModule.Mode mode, ItemStack button, ClickType click) {
        String id = Gui.id(button);
        if (id == null) return;
        switch (id) {
            case "close" -> p.closeInventory();
            // Back on the first page does nothing. next passes page + 1 to reopen without a bound
            // check here.
            case "back" -> { if (page > 0) plugin.reopen(p, c, page - 1, mode); }
            case "next" -> plugin.reopen(p, c, page + 1, mode);
            case "stack" -> plugin.openStackUpgrade(p, c, page, mode);
            // clan vault only: left-click is the history, right-click opens settings
            case "log" -> {
                if (c instanceof ClanVault v) {
                    if (click.isRightClick()) {
                        SettingsMenu.open(plugin, p, v, mode, 0);
                    } else {
                        p.closeInventory();
                        Commands.showLog(plugin, p, v, 1);
                    }
                }
            }
            default -> {}
        }
    }

    // locked pages
    private void lockedClick(Player p, VaultsModule.LockedHolder lh, int slot, ItemStack button) {
        String id = Gui.id(button);   // only real buttons ever act
        if (id == null) return;       // items without a button id: inert
        Bukkit.getScheduler().runTask(plugin.host(), () -> {
            switch (id) {
                case "close" -> p.closeInventory();
                // Back from a locked page reopens the page before it, with the same container and
                // mode.
                case "back" -> plugin.reopen(p, lh.container, lh.page - 1, lh.mode);
                case "buy" -> plugin.buy(p, lh.container, lh.page, lh.mode);
                default -> {}
            }
        });
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDrag(InventoryDragEvent e) {
        Inventory top = e.getView().getTopInventory();
        InventoryHolder holder = top.getHolder(false);
        if (holder instanceof VaultsModule.LockedHolder || holder instanceof VaultsModule.StackHolder
                || holder instanceof SettingsMenu.Holder) { e.setCancelled(true); return; }
        if (!(holder instanceof Container.PageHolder)) return;
        // A drag touching any top slot is cancelled whole. Drags only in the player's inventory go
        // through.
        for (int raw : e.getRawSlots())
            if (raw < top.getSize()) { e.setCancelled(true); return; }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        InventoryHolder holder = e.getInventory().getHolder(false);
        if (!(e.getPlayer() instanceof Player p)) return;
        // The settings screen is not in this list, so closing it starts no cleanup.
        Container c = holder instanceof Container.PageHolder ph ? ph.container
                : holder instanceof VaultsModule.LockedHolder lh ? lh.container
                : holder instanceof VaultsModule.StackHolder st ? st.container : null;
        if (c == null) return;
        // react next tick, and only if nothing is open in its place: repaging
        // closes the old window before the new one exists
        // Example: paging forward closes page 1 before page 2 opens. By next tick page 2's holder
        // names the same container, so the session survives.
        Bukkit.getScheduler().runTask(plugin.host(), () -> {
            InventoryHolder now = p.getOpenInventory().getTopInventory().getHolder(false);
            boolean stillOurs = (now instanceof Container.PageHolder ph && ph.container == c)
                    || (now instanceof VaultsModule.LockedHolder l && l.container == c)
                    || (now instanceof VaultsModule.StackHolder st && st.container == c)
                    // the settings screen of this vault still counts as open
                    || (now instanceof SettingsMenu.Holder sm && sm.vault == c);
            if (stillOurs) return;
            VaultsModule.Session s = plugin.session(p);
            // The session is dropped only if it still points at this container, so a session for
            // another container opened meanwhile is kept.
            if (s != null && s.container() == c) plugin.forgetSession(p);
            if (c.dirty) plugin.flush(c);
            if (c instanceof Backpack bp) plugin.unloadIfIdle(bp);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // The session is read before it is forgotten so the deferred task can still flush its
        // container.
        VaultsModule.Session s = plugin.session(p);
        plugin.forgetSession(p);
        // The player's own backpack is looked up now, while the quit is in progress, and unloaded
        // next tick if idle.
        Backpack own = plugin.backpacks().get(p.getUniqueId());
        // next tick, after the quit has gone through
        Bukkit.getScheduler().runTask(plugin.host(), () -> {
            if (s != null && s.container().dirty) plugin.flush(s.container());
            if (own != null) plugin.unloadIfIdle(own);
            // Covers a staff session on someone else's backpack, so that one is also unloaded when
            // idle.
            if (s != null && s.container() instanceof Backpack other && other != own)
                plugin.unloadIfIdle(other);
        });
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        VaultsModule.Session s = plugin.session(p);
        // Admin sessions are exempt. So are players with no session or in a world that isn't
        // blocked.
        if (s == null || s.mode() == VaultsModule.Mode.ADMIN || !plugin.blockedWorld(p)) return;
        // walked into a blocked world with a menu open: no
        InventoryHolder h = p.getOpenInventory().getTopInventory().getHolder(false);
        // Only the module's own windows are closed; other plugins' windows stay open.
        if (VaultsModule.isOurs(h)) p.closeInventory();
    }

    // ---------------------------- recovery reminder and the /clan vault redirect

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // let the join fully settle, and only then look for
        // a stranded vault to remind them of.
        Bukkit.getScheduler().runTaskLater(plugin.host(), () -> {
            if (!p.isOnline()
                    || (ClanHook.enabled() && ClanHook.of(p.getUniqueId()) != null)) return;
            for (ClanVault v : plugin.recoverable(p.getUniqueId())) {
                // only the first recoverable vault is mentioned
                VaultsModule.msg(p, "Your old clan &f[" + v.tag + "]&7's vault still has &f" + v.itemCount()
                        + " &7items. Use &f/clanvault &7to take them out.");
                break;
            }
        }, 60L);
    }

    /**
     * Routes "/clan vault" (also /clans and the namespaced forms) to the clan vault
     * command. It runs at lowest priority and cancels the original command.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        // Matching uses the lower-cased text, but arguments come from the original so their case
        // is kept. The trim turns "/clan vault " into "/clan vault".
        String msg = e.getMessage().trim();
        String low = msg.toLowerCase(Locale.ROOT);
        for (String root : List.of("/clan ", "/clans ", "/botchedmobs:clan ", "/botchedmobs:clans ")) {
            if (!low.startsWith(root + "vault")) continue;
            String rest = msg.substring(root.length() + "vault".length());
            // Example: "/clan vaults" leaves "s", so the command passes through untouched. "/clan
            // vault log 2" leaves " log 2", giving args [log, 2].
            if (!rest.isEmpty() && !rest.startsWith(" ")) return;
            e.setCancelled(true);
            String[] args = rest.trim().isEmpty() ? new String[0] : rest.trim().split("\\s+");
            Commands.clanVault(plugin, e.getPlayer(), args);
            return;
        }
    }

    /** Make "/clan v" tab-complete to "vault" so the redirect is discoverable. */
    @EventHandler
    public void onTab(TabCompleteEvent e) {
        // Only the plain /clan and /clans roots are completed, and only while the first argument
        // is still being typed.
        String buf = e.getBuffer().toLowerCase(Locale.ROOT);
        for (String root : List.of("/clan ", "/clans ")) {
            if (!buf.startsWith(root) || buf.substring(root.length()).contains(" ")) continue;
            String typed = buf.substring(root.length());
            // An empty first argument also matches, so "/clan " offers vault. A duplicate is never
            // added.
            if (("vault").startsWith(typed) && !e.getCompletions().contains("vault")) {
                List<String> out = new ArrayList<>(e.getCompletions());
                out.add("vault");
                e.setCompletions(out);
            }
        }
    }
}
