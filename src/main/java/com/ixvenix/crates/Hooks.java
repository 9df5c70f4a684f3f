/*
 * Reaches other IxveNix plugins at run time, finding each by name (or as a part inside another
 * plugin) and calling it only through reflection, so nothing here needs those plugins at compile
 * time. Every reflective step goes through call, which turns a missing target, a mismatched
 * signature or a thrown error into null, and callers chain those nulls through to a null or empty
 * result. realItems builds the items a prize grants; icon and itemName reuse it for the hologram
 * preview and fall back to a plain material when nothing comes back. It also runs reward commands
 * as console, reads BotchedHub's crate spots and reads BotchedMobs ids off entities.
 */
package com.ixvenix.crates;

import com.ixvenix.crates.util.Items;
import com.ixvenix.crates.util.Text;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * <h3>The connections to the rest of the server - all of them optional</h3>
 *
 * <p>Other plugins are found by name and called through reflection. When one is missing or a call
 * doesn't match, the result is simply null or empty.</p>
 */
public final class Hooks {

    /**
     * Used by icon, to look up crates and to build preview keys, and by console for its log.
     */
    private final BotchedCrates plugin;

    public Hooks(BotchedCrates plugin) {
        this.plugin = plugin;
    }

    /** Is this optional plugin active here? */
    public boolean has(String name) {
        // BotchedKits can run as a part, found through its class; otherwise it is checked as a plugin.
        if (name.equals("BotchedKits") && kitsPart()) return true;
        // BotchedMinions can run as a part inside BotchedSkyblock.
        if (name.equals("BotchedMinions") && minionsInSkyblock() != null) return true;
        Plugin p = Bukkit.getPluginManager().getPlugin(name);
        return p != null && p.isEnabled();
    }

    /** True when the BotchedKits class is loaded and has a live instance. */
    private static boolean kitsPart() {
        try {
            Class<?> kits = Class.forName("com.ixvenix.kits.BotchedKits");
            // The static instance() method must exist and return non-null; a class that loads but
            // has no live instance counts as absent.
            return kits.getMethod("instance").invoke(null) != null;
        } catch (ReflectiveOperationException | LinkageError expected) {
            return false;
        }
    }

    /** Reflective call; null on any mismatch or failure. */
    private Object call(Object target, String method, Object... args) {
        if (target == null) return null;
        // Only public methods, inherited ones included, are scanned; the first one whose name,
        // argument count and argument types all match is invoked, and no later overload is tried.
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> t = types[i];
                // A null argument matches any parameter type.
                if (args[i] == null) continue;
                // A primitive int parameter is checked as Integer, because boxed arguments arrive
                // as Integer; no other primitive type is widened this way.
                if (t == int.class) t = Integer.class;
                if (!t.isInstance(args[i])) ok = false;
            }
            if (!ok) continue;
            try {
                return m.invoke(target, args);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /** The live plugin object for a name, or null - Bukkit first, the minions part in Skyblock second. */
    private Object pluginObj(String name) {
        Plugin p = Bukkit.getPluginManager().getPlugin(name);
        if (p != null && p.isEnabled()) return p;
        // Only BotchedMinions has a second place to look; any other name that is not an enabled
        // plugin gives null.
        if (name.equals("BotchedMinions")) return minionsInSkyblock();
        return null;
    }

    /** The minions part as served by an enabled BotchedSkyblock, or null. */
    private Object minionsInSkyblock() {
        Plugin sb = Bukkit.getPluginManager().getPlugin("BotchedSkyblock");
        if (sb == null || !sb.isEnabled()) return null;
        try {
            // Asks Skyblock for its minionsPart; a null from call means Skyblock doesn't offer it.
            return call(sb, "minionsPart");
        } catch (Throwable t) {
            return null;
        }
    }

    // ── Building what a prize hands out ──────────────────────────────────────────

    /**
     * Build the real {@link ItemStack}s a prize will hand out, or null when its plugin can't supply
     * it. Used for both the grant and the preview.
     */
    public List<ItemStack> realItems(Reward r) {
        try {
            List<ItemStack> out = new ArrayList<>();
            switch (r.kind) {
                case KITCHEN -> {
                    // Chains two reflective calls, plugin.kitchen().create(value, amount); a null
                    // at any link leaves the list empty, and the method then returns null.
                    if (call(call(pluginObj("BotchedSkills"), "kitchen"), "create", r.value, r.amount) instanceof ItemStack it) out.add(it);
                }
                case MOBS -> {
                    if (call(call(pluginObj("BotchedMobs"), "items"), "create", r.value, r.amount) instanceof ItemStack it) out.add(it);
                }
                case BOX -> {
                    Object boxes = call(pluginObj("BotchedMinions"), "boxes");
                    // The box must be known by this id; an unknown id makes the whole prize
                    // unbuildable instead of an empty grant.
                    Object box = call(boxes, "get", r.value);
                    if (box == null) return null;
                    // One call per unit, so an amount of 3 yields three separate stacks.
                    for (int i = 0; i < r.amount; i++)
                        if (call(boxes, "item", box) instanceof ItemStack it) out.add(it);
                }
                case MINION -> {
                    // Each egg gets a fresh uuid.
                    Object mm = call(pluginObj("BotchedMinions"), "minions");
                    Object cfg = call(mm, "cfg");
                    // kinds is read as a public field of the config object, not through a method,
                    // so it bypasses call and relies on the outer catch if it is missing.
                    Object kinds = cfg == null ? null : cfg.getClass().getField("kinds").get(cfg);
                    Object kind = kinds instanceof Map<?, ?> km ? km.get(r.value) : null;
                    if (kind == null) return null;
                    for (int i = 0; i < r.amount; i++)
                        if (call(mm, "egg", kind, UUID.randomUUID(), r.tier - 1) instanceof ItemStack it) out.add(it);
                }
                // Prize kinds without a plugin-built item (key, money, kit, command, item) return
                // null so that callers grant them another way.
                default -> { return null; }
            }
            // An empty list is reported as null, so callers only need one check for "nothing could
            // be built".
            return out.isEmpty() ? null : out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The hologram item for a prize. The real build when one exists; otherwise the prize's own icon
     * or a material picked by its kind.
     */
    public ItemStack icon(Reward r) {
        ItemStack it = null;
        try {
            switch (r.kind) {
                case KITCHEN, MOBS, BOX, MINION -> {
                    // Boxes and eggs are built one at a time for the preview.
                    Reward one = (r.kind == Reward.Kind.BOX || r.kind == Reward.Kind.MINION) ? copyOne(r) : r;
                    List<ItemStack> l = realItems(one);
                    if (l != null && !l.isEmpty()) it = l.get(0);
                }
                case KEY -> {
                    // A key prize shows as a preview key of the reward crate.
                    CrateDef c = plugin.crates().get(r.value);
                    // Built with real set to false, so the icon is marked as a preview key; the
                    // count is capped at the 64 a stack can hold.
                    if (c != null) it = plugin.keys().create(c, Math.min(64, r.amount), false);
                }
                default -> {}
            }
        } catch (Throwable ignored) { it = null; }

        if (it == null) {
            // A configured icon on the prize always wins over the per-kind default.
            Material m = r.icon != null ? r.icon : switch (r.kind) {
                case KITCHEN -> Material.BOWL;
                case MOBS    -> Material.IRON_SWORD;
                case BOX     -> Material.CHEST;
                case MINION  -> Material.ARMOR_STAND;
                case KEY     -> Material.TRIPWIRE_HOOK;
                // Money picks its material by size: 15000 shows a gold block, 2500 a gold ingot,
                // 400 a nugget.
                case MONEY   -> r.money >= 10_000 ? Material.GOLD_BLOCK
                              : r.money >= 1_000 ? Material.GOLD_INGOT : Material.GOLD_NUGGET;
                case KIT     -> Material.CHEST_MINECART;
                case COMMAND -> Material.NETHER_STAR;
                case ITEM    -> Material.STONE;
            };
            // The displayed count is clamped to between 1 and the material's stack size, so an
            // amount of 0 shows 1 and 200 of a 64-stacking item shows 64.
            it = new ItemStack(m, Math.max(1, Math.min(m.getMaxStackSize(), r.amount)));
        } else {
            // The stack is cloned before its amount changes, so the built item itself isn't
            // modified.
            it = it.clone();
            it.setAmount(Math.max(1, Math.min(it.getMaxStackSize(), r.amount)));
        }
        // A plain "item:" prize carrying enchants shows the glint.
        if (r.kind == Reward.Kind.ITEM && !r.enchants.isEmpty()) {
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setEnchantmentGlintOverride(true);
                it.setItemMeta(meta);
            }
        }
        return it;
    }

    /** A copy of the prize with an amount of one. */
    private static Reward copyOne(Reward r) {
        Reward o = new Reward();
        o.kind = r.kind; o.value = r.value; o.tier = r.tier; o.amount = 1;
        return o;
    }

    /** Human name for the hologram label: the build's own display name, else a pretty id. */
    public String itemName(Reward r) {
        // icon never returns null, since the fallback always builds a stack, so the meta can be
        // read directly.
        ItemStack it = icon(r);
        ItemMeta meta = it.getItemMeta();
        if (meta != null && meta.hasDisplayName())
            return MiniMessage.miniMessage().serialize(meta.displayName());
        // Without a custom display name, the label comes from the prize's id, not from the
        // material.
        return Text.pretty(r.value);
    }

    // ── Running rewards ──────────────────────────────────────────────────────────

    /** Run a command as console, with {player} and {uuid} filled in. */
    public boolean console(String cmd, Player p) {
        // Both placeholders are filled before the slash is stripped, so a command like "/give
        // {player} ..." runs as "give Steve ...".
        String c = cmd.replace("{player}", p.getName()).replace("{uuid}", p.getUniqueId().toString());
        if (c.startsWith("/")) c = c.substring(1);
        try {
            // Returns the dispatcher's own result; a command that throws is logged with its
            // expanded text and reported as false.
            return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), c);
        } catch (Throwable t) {
            plugin.getLogger().warning("Reward command failed: " + c + " (" + t.getMessage() + ")");
            return false;
        }
    }

    // ── Hub hosting ──────────────────────────────────────────────────────────────

    /** One crate spot in a hub. */
    public record HubSpot(String hub, String theme, String crate, Location block, Location face) {}

    /** The crate spots reported by BotchedHub - empty when BotchedHub is absent. */
    public List<HubSpot> hubSpots() {
        List<HubSpot> out = new ArrayList<>();
        Object hub = pluginObj("BotchedHub");
        Object o = call(hub, "crateSpots");
        // Anything other than a List from BotchedHub, including null when it is absent, gives an
        // empty result.
        if (!(o instanceof List<?> list)) return out;
        for (Object e : list) {
            if (!(e instanceof Map<?, ?> m)) continue;
            try {
                // A missing string key becomes the text "null" through String.valueOf instead of
                // being skipped; only a non-Location in block or face drops the entry.
                out.add(new HubSpot(String.valueOf(m.get("hub")), String.valueOf(m.get("theme")),
                        String.valueOf(m.get("crate")),
                        (Location) m.get("block"), (Location) m.get("face")));
            } catch (ClassCastException ignored) { /* a malformed spot is skipped, not fatal */ }
        }
        return out;
    }

    // ── BotchedMobs interop ──────────────────────────────────────────────────────

    /** The key BotchedMobs ids are read from. */
    private static final NamespacedKey MOBS_ID =
            new NamespacedKey("botchedmobs", "mob");

    /**
     * A living mob's BotchedMobs id - the {@code botchedmobs:mob} tag, else the vanilla type key,
     * lower-cased.
     */
    public static String mobId(LivingEntity e) {
        // A tag that is present but empty is treated the same as a missing one.
        String id = e.getPersistentDataContainer().get(MOBS_ID, PersistentDataType.STRING);
        // Uses the vanilla type key without its namespace, so a plain zombie reads as "zombie".
        if (id == null || id.isEmpty()) id = e.getType().getKey().getKey();
        // Locale.ROOT keeps the lower-casing independent of the server's language setting.
        return id.toLowerCase(Locale.ROOT);
    }

    // ════════════════════════════════════════════════════════════════════════════
    //  Own UI plumbing
    // ════════════════════════════════════════════════════════════════════════════

    static String plain(Component c) {
        // Strips all styling and returns just the text of the component.
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    static ItemStack named(Material m, String name, List<String> lore) {
        // Hands off to Items.of, which builds the stack from the material, name and lore lines.
        return Items.of(m, name, lore);
    }
}
