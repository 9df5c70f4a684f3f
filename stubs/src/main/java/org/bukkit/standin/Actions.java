/* Stand-in server internals: the host-side player actions the console and tests perform. Each fires
   the events Paper fires and, when they are not cancelled, does the vanilla default in a plain way. */
package org.bukkit.standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public final class Actions {
    private Actions() { }

    private static void call(org.bukkit.event.Event e) { Bukkit.getPluginManager().callEvent(e); }
    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    // ---- chat and commands ----

    /** AsyncChatEvent, then "<Name> message" to every viewer (players and the console). */
    public static boolean chat(Player p, String line) {
        Set<Audience> viewers = new LinkedHashSet<>(Bukkit.getOnlinePlayers());
        viewers.add(Bukkit.getConsoleSender());
        AsyncChatEvent ev = new AsyncChatEvent(!Bukkit.isPrimaryThread(), p, viewers, Component.text(line));
        call(ev);
        if (ev.isCancelled()) return false;
        // The line is built here and the event's renderer is never used, unlike Paper, which
        // renders each viewer's copy through the ChatRenderer set on the event.
        Component shown = Component.text("<").append(p.displayName()).append(Component.text("> ")).append(ev.message());
        for (Audience a : ev.viewers()) a.sendMessage(shown);
        return true;
    }

    /** PlayerCommandPreprocessEvent, then the command as the player (line with or without the slash). */
    public static boolean command(Player p, String line) {
        PlayerCommandPreprocessEvent ev = new PlayerCommandPreprocessEvent(p, line.startsWith("/") ? line : "/" + line);
        call(ev);
        if (ev.isCancelled()) return false;
        return Bukkit.getServer().dispatchCommand(p, ev.getMessage().substring(1));
    }

    // ---- inventory clicks ----

    public static boolean click(Player p, int raw, ClickType click) { return click(p, raw, click, -1); }

    /** InventoryClickEvent on the open view; when not cancelled, the vanilla effect. hotbar is for NUMBER_KEY. */
    public static boolean click(Player p, int raw, ClickType click, int hotbar) {
        InventoryView view = p.getOpenInventory();
        InventoryAction action = actionOf(p, view, raw, click, hotbar);
        InventoryClickEvent ev = new InventoryClickEvent(view, raw, click, action, hotbar);
        call(ev);
        if (ev.isCancelled() || p.getOpenInventory() != view) return false;
        apply(p, view, raw, action, hotbar);
        return true;
    }

    private static int room(Inventory inv, ItemStack s) { return Math.min(s.getMaxStackSize(), inv.getMaxStackSize()) - s.getAmount(); }

    private static InventoryAction actionOf(Player p, InventoryView view, int raw, ClickType click, int hotbar) {
        ItemStack cursor = p.cursor();
        if (raw == InventoryView.OUTSIDE) {
            if (cursor == null) return InventoryAction.NOTHING;
            return click.isRightClick() ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR;
        }
        ItemStack slot = view.getItem(raw);
        Inventory inv = view.getInventory(raw);
        if (inv == null) return InventoryAction.NOTHING;
        switch (click) {
            case SHIFT_LEFT, SHIFT_RIGHT: return slot != null ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
            case DOUBLE_CLICK: return cursor != null ? InventoryAction.COLLECT_TO_CURSOR : InventoryAction.NOTHING;
            case NUMBER_KEY: return hotbar >= 0 ? InventoryAction.HOTBAR_SWAP : InventoryAction.NOTHING;
            case DROP: return slot != null ? InventoryAction.DROP_ONE_SLOT : InventoryAction.NOTHING;
            case CONTROL_DROP: return slot != null ? InventoryAction.DROP_ALL_SLOT : InventoryAction.NOTHING;
            case MIDDLE: return slot != null && cursor == null && p.getGameMode() == GameMode.CREATIVE ? InventoryAction.CLONE_STACK : InventoryAction.NOTHING;
            case LEFT, RIGHT: break;
            default: return InventoryAction.UNKNOWN;
        }
        boolean right = click == ClickType.RIGHT;
        if (cursor == null) return slot == null ? InventoryAction.NOTHING : right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        if (slot == null) return right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        if (!slot.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
        int room = room(inv, slot);
        if (room <= 0) return InventoryAction.NOTHING;
        if (right) return InventoryAction.PLACE_ONE;
        return room >= cursor.getAmount() ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    private static void apply(Player p, InventoryView view, int raw, InventoryAction action, int hotbar) {
        ItemStack cursor = p.cursor();
        ItemStack slot = raw == InventoryView.OUTSIDE ? null : view.getItem(raw);
        Inventory inv = view.getInventory(raw);
        switch (action) {
            case PICKUP_ALL -> { view.setItem(raw, null); p.cursor(slot); }
            case PICKUP_HALF -> {
                int take = (slot.getAmount() + 1) / 2;
                p.cursor(slot.asQuantity(take));
                slot.setAmount(slot.getAmount() - take);
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int want = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                if (slot == null) {
                    int n = Math.min(want, Math.min(cursor.getMaxStackSize(), inv.getMaxStackSize()));
                    view.setItem(raw, cursor.asQuantity(n));
                    cursor.setAmount(cursor.getAmount() - n);
                } else {
                    int n = Math.min(want, room(inv, slot));
                    slot.setAmount(slot.getAmount() + n);
                    cursor.setAmount(cursor.getAmount() - n);
                }
            }
            case SWAP_WITH_CURSOR -> { view.setItem(raw, cursor); p.cursor(slot); }
            case MOVE_TO_OTHER_INVENTORY -> moveToOther(view, raw, slot);
            case COLLECT_TO_CURSOR -> {
                for (Inventory from : new Inventory[]{view.getTopInventory(), view.getBottomInventory()}) {
                    for (int i = 0; i < from.getSize() && room(from, cursor) > 0; i++) {
                        ItemStack s = from.getItem(i);
                        if (s == null || !s.isSimilar(cursor) || (from == view.getTopInventory() && from.getType() == InventoryType.CRAFTING && i == 0)) continue;
                        int n = Math.min(s.getAmount(), Math.min(cursor.getMaxStackSize(), 64) - cursor.getAmount());
                        cursor.setAmount(cursor.getAmount() + n);
                        s.setAmount(s.getAmount() - n);
                    }
                }
            }
            case HOTBAR_SWAP -> {
                PlayerInventory pi = p.getInventory();
                ItemStack h = pi.getItem(hotbar);
                pi.setItem(hotbar, slot);
                view.setItem(raw, h);
            }
            case DROP_ALL_CURSOR -> { drop(p, cursor.clone()); p.cursor(null); }
            case DROP_ONE_CURSOR -> { drop(p, cursor.asOne()); cursor.setAmount(cursor.getAmount() - 1); }
            case DROP_ALL_SLOT -> { drop(p, slot.clone()); view.setItem(raw, null); }
            case DROP_ONE_SLOT -> { drop(p, slot.asOne()); slot.setAmount(slot.getAmount() - 1); }
            case CLONE_STACK -> p.cursor(slot.asQuantity(slot.getMaxStackSize()));
            default -> { }
        }
    }

    /** Shift-click: top to the player (hotbar right to left, then storage bottom up), player to top (in order);
        with no container open, between storage and hotbar. What does not fit stays. */
    private static void moveToOther(InventoryView view, int raw, ItemStack stack) {
        Inventory top = view.getTopInventory();
        PlayerInventory bottom = view.getBottomInventory();
        List<Integer> order = new ArrayList<>();
        Inventory to;
        if (raw < top.getSize()) {
            to = bottom;
            for (int i = 8; i >= 0; i--) order.add(i);
            for (int i = 35; i >= 9; i--) order.add(i);
        } else if (top.getType() != InventoryType.CRAFTING) {
            to = top;
            for (int i = 0; i < top.getSize(); i++) order.add(i);
        } else {
            to = bottom;
            int from = view.convertSlot(raw);
            if (from < 9) for (int i = 9; i < 36; i++) order.add(i);
            else for (int i = 0; i < 9; i++) order.add(i);
        }
        for (int pass = 0; pass < 2 && stack.getAmount() > 0; pass++) {
            for (int i : order) {
                if (stack.getAmount() <= 0) break;
                ItemStack s = to.getItem(i);
                int n;
                if (pass == 0 && s != null && s.isSimilar(stack)) {
                    n = Math.min(stack.getAmount(), room(to, s));
                    s.setAmount(s.getAmount() + n);
                } else if (pass == 1 && s == null) {
                    n = Math.min(stack.getAmount(), Math.min(stack.getMaxStackSize(), to.getMaxStackSize()));
                    to.setItem(i, stack.asQuantity(n));
                } else continue;
                stack.setAmount(stack.getAmount() - n);
            }
        }
        if (stack.getAmount() <= 0) view.setItem(raw, null);
    }

    private static void drop(Player p, ItemStack it) { p.getWorld().dropItem(p.getEyeLocation(), it); }

    public static boolean drag(Player p, int[] rawSlots) { return drag(p, rawSlots, false); }

    /** InventoryDragEvent spreading the cursor over the slots (evenly, or one each when right). */
    public static boolean drag(Player p, int[] rawSlots, boolean right) {
        InventoryView view = p.getOpenInventory();
        ItemStack cursor = p.cursor();
        if (cursor == null || rawSlots.length == 0) return false;
        List<Integer> ok = new ArrayList<>();
        for (int raw : rawSlots) {
            ItemStack s = view.getItem(raw);
            Inventory inv = view.getInventory(raw);
            if (inv != null && !ok.contains(raw) && (s == null || (s.isSimilar(cursor) && room(inv, s) > 0))) ok.add(raw);
        }
        if (ok.isEmpty()) return false;
        int per = right ? 1 : Math.max(1, cursor.getAmount() / ok.size()), left = cursor.getAmount();
        Map<Integer, ItemStack> result = new LinkedHashMap<>();
        for (int raw : ok) {
            if (left <= 0) break;
            ItemStack s = view.getItem(raw);
            Inventory inv = view.getInventory(raw);
            int have = s == null ? 0 : s.getAmount();
            int n = Math.min(Math.min(per, left), Math.min(cursor.getMaxStackSize(), inv.getMaxStackSize()) - have);
            result.put(raw, cursor.asQuantity(have + n));
            left -= n;
        }
        ItemStack newCursor = left > 0 ? cursor.asQuantity(left) : null;
        InventoryDragEvent ev = new InventoryDragEvent(view, newCursor, cursor.clone(), right, result);
        call(ev);
        if (ev.isCancelled()) return false;
        result.forEach(view::setItem);
        p.setItemOnCursor(ev.getCursor());
        return true;
    }

    /** Closes the open inventory (InventoryCloseEvent), the cursor goes back to the inventory. */
    public static void close(Player p) { p.closeInventory(); }

    // ---- the world ----

    /** What getTargetBlockExact / getTargetEntity return from now on (null: nothing). */
    public static void look(Player p, Block b) { p.lookAt(b); }
    public static void look(Player p, Entity e) { p.lookAt(e); }

    /** PlayerInteractEvent (main hand) on the looked-at block, or in the air when none. */
    public static PlayerInteractEvent interactBlock(Player p, boolean right) {
        Block b = p.getTargetBlockExact(5);
        Action a = b == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR) : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        ItemStack hand = p.getInventory().getItemInMainHand();
        // The clicked face is always UP here, whereas the real event carries the face that the
        // player's ray hit.
        PlayerInteractEvent ev = new PlayerInteractEvent(p, a, hand.isEmpty() ? null : hand, b, b == null ? null : BlockFace.UP, EquipmentSlot.HAND);
        // Only the event is fired: no vanilla use of the held item or the block follows, whatever
        // the event's results say.
        call(ev);
        return ev;
    }

    /** PlayerInteractEntityEvent (main hand). */
    public static boolean interactEntity(Player p, Entity e) {
        // Only the event is fired; no vanilla effect of using the entity follows.
        PlayerInteractEntityEvent ev = new PlayerInteractEntityEvent(p, e, EquipmentSlot.HAND);
        call(ev);
        return !ev.isCancelled();
    }

    /** BlockBreakEvent; when not cancelled the block turns to air and (in survival) drops itself. */
    public static boolean breakBlock(Player p, Block b) {
        BlockBreakEvent ev = new BlockBreakEvent(b, p);
        call(ev);
        if (ev.isCancelled()) return false;
        Material was = b.getType();
        b.setType(Material.AIR);
        // The drop is one of the block's own material, not its loot-table drops as in vanilla
        // (stone, for one, gives cobblestone there), and it is given only in survival.
        if (ev.isDropItems() && p.getGameMode() == GameMode.SURVIVAL && was.isItem() && !was.isAir())
            b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(was));
        return true;
    }

    /** Sets the block, fires BlockPlaceEvent, undoes it when cancelled; in survival uses one from the hand. */
    public static boolean placeBlock(Player p, Block b, Material m) {
        BlockData old = b.getBlockData();
        b.setType(m);
        ItemStack hand = p.getInventory().getItemInMainHand();
        // The placed-against block is always the one below, and a fresh item stands in when the
        // hand holds another material, whereas Paper passes the clicked block and the real hand
        // item.
        BlockPlaceEvent ev = new BlockPlaceEvent(b, b.getRelative(BlockFace.DOWN), hand.getType() == m ? hand : new ItemStack(m), p, EquipmentSlot.HAND);
        call(ev);
        if (ev.isCancelled()) { b.setBlockData(old); return false; }
        if (p.getGameMode() == GameMode.SURVIVAL && hand.getType() == m) hand.setAmount(hand.getAmount() - 1);
        return true;
    }

    /** PlayerMoveEvent, then the player stands at the (possibly changed) destination. */
    public static boolean move(Player p, Location to) {
        PlayerMoveEvent ev = new PlayerMoveEvent(p, p.getLocation(), to.clone());
        call(ev);
        if (ev.isCancelled()) return false;
        if (ev.getTo().getWorld() != p.getWorld()) return p.teleport(ev.getTo());
        p.setLocation(ev.getTo());
        return true;
    }

    /** EntityDamage(ByEntity)Event, then the health; dying fires the death event. */
    public static void damage(LivingEntity e, double amount, Entity damager) { e.damage(amount, damager); }

    /** The killer hits the mob for all its health: damage event, then the death event with drops. */
    public static void kill(Player killer, LivingEntity mob) { mob.damage(mob.getHealth(), killer); }

    // ---- what the console shows ----

    public static String describeInventory(Player p) {
        InventoryView view = p.getOpenInventory();
        StringBuilder sb = new StringBuilder();
        Inventory top = view.getTopInventory();
        sb.append(top.getType() == InventoryType.CRAFTING ? "No inventory open" : "Open: \"" + plain(view.title()) + "\" (" + top.getSize() + " slots)").append('\n');
        for (int raw = 0; raw < view.countSlots(); raw++) {
            if (raw == top.getSize()) sb.append("Your inventory (raw slots ").append(raw).append("-").append(view.countSlots() - 1).append("):\n");
            ItemStack it = view.getItem(raw);
            if (it != null) sb.append("  ").append(raw).append(": ").append(describe(it)).append('\n');
        }
        ItemStack c = p.cursor();
        sb.append("Cursor: ").append(c == null ? "empty" : describe(c));
        return sb.toString();
    }

    /** "MATERIAL x3 'name' [lore 1 / lore 2]" */
    public static String describe(ItemStack it) {
        StringBuilder sb = new StringBuilder(it.getType().name()).append(" x").append(it.getAmount());
        ItemMeta m = it.hasItemMeta() ? it.getItemMeta() : null;
        if (m != null && m.hasDisplayName()) sb.append(" '").append(plain(m.displayName())).append("'");
        if (m != null && m.hasLore()) {
            List<String> lore = new ArrayList<>();
            for (Component c : m.lore()) lore.add(plain(c));
            sb.append(" [").append(String.join(" / ", lore)).append("]");
        }
        return sb.toString();
    }

    public static String describeSidebar(Player p) {
        List<String> lines = p.getScoreboard().sidebarLines();
        if (lines.isEmpty()) return "No sidebar";
        StringBuilder sb = new StringBuilder("Sidebar: ").append(lines.get(0));
        for (String l : lines.subList(1, lines.size())) sb.append("\n  ").append(l);
        return sb.toString();
    }
}
