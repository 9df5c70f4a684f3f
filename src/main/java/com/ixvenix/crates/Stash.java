/*
 * Holds each player's pending keys, as counts per crate id, and overflow item stacks in memory,
 * mirrored to data/stash.yml, with every change saving the whole file. give pushes prizes into the
 * inventory and stashes whatever addItem hands back. claim empties both maps for the player,
 * rebuilds key items, tries to add everything, and stores anything that still doesn't fit as
 * items. load replaces memory with the file and must run first.
 */
package com.ixvenix.crates;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Keys and prizes waiting for a player.
 *
 * Keys that could not be handed straight over, and prizes that did not
 * fit in the inventory, are saved here instead of dropped. They are
 * handed over again on a claim, and whatever still does not fit stays.
 */
public final class Stash {

    private final BotchedCrates plugin;
    private final File file;

    /**
     * Per player, a map of crate id to the number of keys owed.
     */
    private final Map<UUID, Map<String, Integer>> keys = new HashMap<>();
    private final Map<UUID, List<ItemStack>> items = new HashMap<>();

    public Stash(BotchedCrates plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/stash.yml");
    }

    public void load() {
        keys.clear();
        items.clear();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection ps = y.getConfigurationSection("players");
        if (ps == null) {
            return;
        }
        // Sections whose names are not UUIDs are skipped.
        for (String id : ps.getKeys(false)) {
            UUID u;
            try {
                u = UUID.fromString(id);
            } catch (IllegalArgumentException e) {
                continue;
            }
            ConfigurationSection k = ps.getConfigurationSection(id + ".keys");
            if (k != null) {
                for (String c : k.getKeys(false)) {
                    // Zero or negative counts are dropped.
                    if (k.getInt(c) > 0) {
                        keys.computeIfAbsent(u, x -> new LinkedHashMap<>()).put(c, k.getInt(c));
                    }
                }
            }
            // Each entry is Base64 of serializeAsBytes. One that fails to decode is logged and
            // left out, so the next save no longer contains it.
            for (String b64 : ps.getStringList(id + ".items")) {
                try {
                    items.computeIfAbsent(u, x -> new ArrayList<>())
                            .add(ItemStack.deserializeBytes(Base64.getDecoder().decode(b64)));
                } catch (Throwable t) {
                    plugin.getLogger().warning("Couldn't read a stashed item for " + id + ": " + t.getMessage());
                }
            }
        }
    }

    public void save() {
        YamlConfiguration y = new YamlConfiguration();
        y.options().setHeader(List.of("BotchedCrates: keys and prizes waiting for players."
                + " Handed out on join or with /crates claim."));
        for (Map.Entry<UUID, Map<String, Integer>> e : keys.entrySet()) {
            for (Map.Entry<String, Integer> k : e.getValue().entrySet()) {
                y.set("players." + e.getKey() + ".keys." + k.getKey(), k.getValue());
            }
        }
        // Items are written as Base64 strings of their serialized bytes, which load decodes back.
        for (Map.Entry<UUID, List<ItemStack>> e : items.entrySet()) {
            List<String> l = new ArrayList<>();
            for (ItemStack it : e.getValue()) {
                l.add(Base64.getEncoder().encodeToString(it.serializeAsBytes()));
            }
            y.set("players." + e.getKey() + ".items", l);
        }
        try {
            file.getParentFile().mkdirs();
            y.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Couldn't save data/stash.yml: " + e.getMessage());
        }
    }

    /** Save keys that could not be handed straight over. */
    public void addKeys(UUID u, String crate, int n) {
        // Adds to any count already owed, so stashing 2 and then 3 keys for one crate leaves 5.
        keys.computeIfAbsent(u, x -> new LinkedHashMap<>()).merge(crate, n, Integer::sum);
        save();
    }

    public int waiting(UUID u) {
        int n = 0;
        // Key counts and stack amounts are summed, so 3 keys plus a stack of 16 gives 19.
        for (int v : keys.getOrDefault(u, Map.of()).values()) {
            n += v;
        }
        for (ItemStack it : items.getOrDefault(u, List.of())) {
            n += it.getAmount();
        }
        return n;
    }

    /**
     * Put crate prizes in a player's inventory. Overflow is stashed rather
     * than dropped at their feet, so a full inventory never eats a win.
     *
     * @return true when some of it had to be stashed
     */
    public boolean give(Player p, List<ItemStack> list) {
        boolean stashed = false;
        for (ItemStack it : list) {
            if (it == null || it.getType().isAir()) {
                continue;
            }
            // A clone is added so the caller's stack is not changed. addItem returns the amounts
            // that did not fit, and only those are stashed.
            for (ItemStack over
                    : p.getInventory().addItem(it.clone()).values()) {
                items.computeIfAbsent(p.getUniqueId(), x -> new ArrayList<>()).add(over);
                stashed = true;
            }
        }
        if (stashed) {
            save();
            plugin.msg(p, "<yellow>Your inventory is full, so the rest is saved for you."
                    + " Make room and type <white>/crates claim<yellow>.");
        }
        return stashed;
    }

    /**
     * Hand out everything waiting for this player. Whatever still does
     * not fit goes back, so claiming twice in a full inventory is fine.
     *
     * @return how many keys and items were given
     */
    public int claim(Player p) {
        int given = 0;
        UUID u = p.getUniqueId();

        Map<String, Integer> k = keys.remove(u);
        List<ItemStack> out = new ArrayList<>();
        if (k != null) {
            for (Map.Entry<String, Integer> e : k.entrySet()) {
                CrateDef c = plugin.crates().get(e.getKey());
                // Keys for a crate id that no longer resolves are put back and not counted.
                if (c == null) {
                    keys.computeIfAbsent(u, x -> new LinkedHashMap<>()).put(e.getKey(), e.getValue());
                    continue;
                }
                out.addAll(plugin.keys().batch(c, e.getValue()));
                given += e.getValue();
            }
        }
        List<ItemStack> waiting = items.remove(u);
        if (waiting != null) {
            out.addAll(waiting);
            for (ItemStack it : waiting) {
                given += it.getAmount();
            }
        }

        // When nothing is owed, no save or message happens.
        if (out.isEmpty()) {
            return 0;
        }
        // Saving before handing out keeps the file in step with the emptied maps.
        save();

        List<ItemStack> keep = new ArrayList<>();
        for (ItemStack it : out) {
            // Leftover key items are stashed back as items, not as key counts.
            keep.addAll(p.getInventory().addItem(it).values());
        }
        if (!keep.isEmpty()) {
            items.computeIfAbsent(u, x -> new ArrayList<>()).addAll(keep);
            for (ItemStack it : keep) {
                // given counts only what landed: with 5 keys and 10 items where 4 don't fit, it
                // returns 11.
                given -= it.getAmount();
            }
            save();
            plugin.msg(p, "<yellow>Some of it didn't fit. Make room and type"
                    + " <white>/crates claim <yellow>again.");
        }
        return given;
    }
}
