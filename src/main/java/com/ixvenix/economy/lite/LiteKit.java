/*
 * Serves /kit, which hands players a configured set of item stacks plus an optional deposit in the
 * default currency, limited by a per-player cooldown. Holders of botchedeconomy.admin can also
 * reload the configuration or clear a player's claim. load() reads kit.yml and kit-claims.yml into
 * the fields and the claimed map, which waitFor and onCommand then consult. Every change to that
 * map is written back through save().
 */
package com.ixvenix.economy.lite;

import com.ixvenix.economy.BotchedEconomyPlugin;
import com.ixvenix.economy.api.Currency;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A starter kit in /kit: items and an optional money deposit, one claim per
 * cooldown window. The claim is stamped and saved BEFORE the items are handed
 * over, so a claim interrupted halfway can't be repeated.
 */
public final class LiteKit implements TabExecutor {

    private final BotchedEconomyPlugin plugin;
    private final File configFile;
    private final File dataFile;

    private boolean enabled;
    private String name;
    private long cooldownMs;              // 0 = one-time forever
    private BigDecimal money;             // 0 = no money given
    private final List<ItemStack> items = new ArrayList<>();
    /**
     * Holds only each player's most recent claim, in epoch millis; save() rewrites the whole map
     * to kit-claims.yml.
     */
    private final Map<UUID, Long> claimed = new HashMap<>();   // uuid -> last claim millis

    public LiteKit(BotchedEconomyPlugin plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "kit.yml");
        this.dataFile = new File(plugin.getDataFolder(), "kit-claims.yml");
    }

    // ---- config ----

    public void load() {
        // Copies the bundled default only when no kit.yml exists, so an edited file is never
        // overwritten.
        if (!configFile.exists()) plugin.saveResource("kit.yml", false);
        YamlConfiguration c = YamlConfiguration.loadConfiguration(configFile);
        this.enabled = c.getBoolean("enabled", true);
        this.name = c.getString("name", "&aStarter Kit");
        double hours = c.getDouble("cooldown-hours", 24.0);
        // Non-finite, zero or negative hours all become 0, meaning one claim ever. 24 hours gives
        // 86,400,000 ms, and 0.5 hours gives 1,800,000.
        this.cooldownMs = (!Double.isFinite(hours) || hours <= 0) ? 0 : (long) (hours * 3_600_000.0);
        double m = c.getDouble("money", 0.0);
        // Same rule for money: anything other than a positive finite number means no deposit.
        this.money = (!Double.isFinite(m) || m <= 0) ? BigDecimal.ZERO : BigDecimal.valueOf(m);

        // Cleared before reading so that a reload replaces the list rather than appending to it.
        items.clear();
        for (String line : c.getStringList("items")) {
            ItemStack it = parse(line);
            if (it == null) plugin.getLogger().warning("kit.yml: couldn't read item '" + line + "' (use MATERIAL amount).");
            else items.add(it);
        }

        // Claims are re-read from disk on every load, so /kit reload also rebuilds the map from
        // the saved file.
        claimed.clear();
        YamlConfiguration d = YamlConfiguration.loadConfiguration(dataFile);
        for (String k : d.getKeys(false)) {
            // Keys that are not valid UUIDs are skipped without a warning.
            try { claimed.put(UUID.fromString(k), d.getLong(k)); }
            catch (IllegalArgumentException ignored) { /* corrupt key */ }
        }
    }

    /** "DIAMOND 5" -> a stack. Bad material or amount -> null (the loader reports it). */
    public static ItemStack parse(String line) {
        if (line == null) return null;
        // Tokens after the second are ignored, so "DIAMOND 5 extra" still parses as five diamonds.
        String[] parts = line.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) return null;
        // Input is upper-cased first, so "diamond" works as well as "DIAMOND".
        Material mat = Material.matchMaterial(parts[0].toUpperCase(Locale.ROOT));
        if (mat == null || !mat.isItem() || mat.isAir()) return null;
        int amount = 1;
        if (parts.length > 1) {
            try { amount = Integer.parseInt(parts[1]); } catch (NumberFormatException e) { return null; }
        }
        // The amount is clamped rather than rejected: "DIAMOND 70" becomes 64, the stack limit,
        // and "STICK -3" or "STICK 0" becomes 1.
        amount = Math.max(1, Math.min(amount, mat.getMaxStackSize()));
        return new ItemStack(mat, amount);
    }

    private void save() {
        // A fresh configuration is built from the map each time, so entries removed from the map
        // also disappear from the file.
        YamlConfiguration d = new YamlConfiguration();
        claimed.forEach((k, v) -> d.set(k.toString(), v));
        // A failed write is only logged; the in-memory claim stays in place, so the player stays
        // blocked until the map is next reloaded from disk.
        try { d.save(dataFile); }
        catch (IOException e) { plugin.getLogger().warning("Couldn't save kit-claims.yml: " + e.getMessage()); }
    }

    /** Millis until this player may claim again. 0 = now, negative = one-time and already claimed. */
    public long waitFor(UUID id, long now) {
        Long last = claimed.get(id);
        if (last == null) return 0;
        if (cooldownMs == 0) return -1;
        // Example: a last claim at 1,000, a one-hour cooldown of 3,600,000 and now at 1,801,000
        // leave 1,800,000 ms, shown as "30m". Once the window has passed, the result floors at 0.
        return Math.max(0, last + cooldownMs - now);
    }

    public int itemCount() { return items.size(); }

    // ---- /kit ----

    @Override
    public boolean onCommand(CommandSender s, Command command, String label, String[] args) {
        // Admin subcommands are checked before the player-only guard, so the console can use them.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!s.hasPermission("botchedeconomy.admin")) { Lite.msg(s, "&cYou don't have permission for that."); return true; }
            load();
            Lite.msg(s, "Starter kit reloaded (&f" + items.size() + "&7 items).");
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("reset")) {
            if (!s.hasPermission("botchedeconomy.admin")) { Lite.msg(s, "&cYou don't have permission for that."); return true; }
            if (args.length < 2) { Lite.msg(s, "Use &f/kit reset <player>&7."); return true; }
            // The name is resolved through economy accounts first, then through an exact online
            // player.
            UUID id = plugin.economy().findAccount(args[1]).orElse(null);
            if (id == null) {
                Player online = plugin.getServer().getPlayerExact(args[1]);
                id = (online == null) ? null : online.getUniqueId();
            }
            // Map.remove returns null when there was no entry, so an unknown name and a player
            // without a claim get the same reply.
            if (id == null || claimed.remove(id) == null) {
                Lite.msg(s, "&f" + args[1] + "&7 hasn't claimed the starter kit."); return true;
            }
            save();
            Lite.msg(s, "&f" + args[1] + "&7 can claim the starter kit again.");
            return true;
        }

        if (!(s instanceof Player p)) {
            Lite.msg(s, "Only players can claim the kit. Staff: /kit reload, /kit reset <player>.");
            return true;
        }
        if (!p.hasPermission("botchedeconomy.kit")) { Lite.msg(p, "&cYou don't have permission for that."); return true; }
        if (!enabled) { Lite.msg(p, "&cThe starter kit isn't turned on on this server."); return true; }

        long now = System.currentTimeMillis();
        // One timestamp serves both the cooldown check and the stamp below, so the saved claim
        // time matches the moment the check was made.
        long wait = waitFor(p.getUniqueId(), now);
        if (wait < 0) { Lite.msg(p, "You've already claimed the " + name + "&7."); return true; }
        if (wait > 0) { Lite.msg(p, "You can claim the " + name + " &7again in &f" + Lite.duration(wait) + "&7."); return true; }

        // Stamp + persist the claim FIRST: anything after this (a crash included)
        // can never be claimed twice, even if the items below are lost.
        claimed.put(p.getUniqueId(), now);
        save();

        boolean dropped = false;
        for (ItemStack it : items) {
            // Each stack is cloned so the configured list is never handed over. addItem returns
            // whatever it could not fit, and each leftover is dropped at the player's location.
            for (ItemStack left : p.getInventory().addItem(it.clone()).values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), left);
                dropped = true;
            }
        }
        // Money is paid after the items and is skipped entirely when the configured amount is
        // zero.
        if (money.signum() > 0) {
            Currency cur = plugin.economy().defaultCurrency();
            plugin.economy().deposit(p.getUniqueId(), cur.id(), money, "Starter kit");
        }

        Lite.msg(p, "You got the " + name + "&7!"
                + (dropped ? " &eYour inventory was full, so some items are on the ground." : ""));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command command, String label, String[] args) {
        // Suggestions go only to admins and only for the first argument, matched
        // case-insensitively against what has been typed so far.
        if (args.length == 1 && s.hasPermission("botchedeconomy.admin")) {
            List<String> out = new ArrayList<>();
            for (String o : List.of("reload", "reset"))
                if (o.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(o);
            return out;
        }
        return List.of();
    }
}
