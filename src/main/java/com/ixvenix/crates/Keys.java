/*
 * Makes crate keys as paper stacks tagged with a crate id and a batch id, and keeps a ledger of
 * the uses left in each batch, so several stacks from one batch share a single pool of uses. batch
 * registers a new id in the ledger and hands out the stacks; use draws from both the ledger and
 * the stack; usesLeft, count and find only read. Every change to the ledger queues a full snapshot
 * on a single daemon writer thread. load must run before keys are used, and shutdown drains the
 * writer when the plugin stops.
 */
package com.ixvenix.crates;

import com.ixvenix.crates.util.Text;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataType;

/**
 * <h3>Keys</h3>
 *
 * <p>A key is a paper stamped with the crate id and a <b>batch id</b>. Opening a crate spends uses
 * of that batch; the uses left per batch are kept in {@code data/keys.yml}.</p>
 */
public final class Keys {

    private final BotchedCrates plugin;
    /**
     * Holds the id of the crate the key opens; its presence is also what isKey checks for.
     */
    private final NamespacedKey keyCrate;     // the crate id
    /**
     * Holds the batch id that indexes the ledger, or "" for an unbatched key and "preview" for a
     * preview.
     */
    private final NamespacedKey keyUid;       // the batch id

    private final File file;
    /** batchId -> uses left. Persisted. */
    private final Map<String, Integer> left = new HashMap<>();
    /** The single disk writer: saves run one after another on a daemon thread. */
    private final ExecutorService saver = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BotchedCrates-keys");
        t.setDaemon(true);
        return t;
    });

    public Keys(BotchedCrates plugin) {
        this.plugin = plugin;
        this.keyCrate = plugin.key("key");
        this.keyUid   = plugin.key("key_uid");
        this.file     = new File(plugin.getDataFolder(), "data/keys.yml");
    }

    public void load() {
        // Cleared first, so a reload drops batches that are no longer in the file.
        left.clear();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection s = y.getConfigurationSection("batches");
        if (s == null) return;
        for (String k : s.getKeys(false))
            if (s.getInt(k) > 0) left.put(k, s.getInt(k));   // spent batches are not kept
    }

    /** Queue a write of the ledger. */
    private void save() {
        // Snapshot the map and write the whole file through a temp file.
        Map<String, Integer> snap = new HashMap<>(left);
        Runnable job = () -> {
            YamlConfiguration y = new YamlConfiguration();
            y.options().setHeader(List.of("BotchedCrates key batches: id -> uses left. Don't edit this while the server runs."));
            for (Map.Entry<String, Integer> e : snap.entrySet())
                y.set("batches." + e.getKey(), e.getValue());
            try {
                file.getParentFile().mkdirs();
                File tmp = new File(file.getParentFile(), "keys.yml.tmp");
                y.save(tmp);
                // Writing to a temp file and then moving it over means a failed write leaves the
                // previous ledger in place.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                plugin.getLogger().warning("Couldn't save data/keys.yml: " + e.getMessage());
            }
        };
        // Once shutdown has run, saves are written synchronously on the caller's thread so they
        // are not lost.
        if (saver.isShutdown()) job.run();
        else saver.execute(job);
    }

    /** Stop the writer and wait up to five seconds for queued saves; later saves run inline. */
    public void shutdown() {
        saver.shutdown();
        try {
            // Saves still queued after five seconds are not waited for.
            saver.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the caller can see that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    // ── Create ──

    /** A key stack for a crate, not yet part of any batch; {@code real == false} marks a preview. */
    public ItemStack create(CrateDef c, int amount, boolean real) {
        // The count is clamped to between 1 and 64.
        ItemStack it = new ItemStack(Material.PAPER, Math.max(1, Math.min(64, amount)));
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Text.item(c.keyName));
        List<String> lore = new ArrayList<>();
        lore.add("<gray>Opens a " + c.name + "<gray>.");
        for (String d : c.description) lore.add("<dark_gray>" + d);
        lore.add("");
        lore.add("<yellow>Right-click <gray>a crate stand with this key to open it.");
        lore.add("<yellow>Left-click <gray>a crate to see what's inside.");
        meta.lore(Text.lore(lore));
        // Item model and custom model data for resource packs.
        try {
            meta.setItemModel(NamespacedKey.minecraft("tripwire_hook"));
            CustomModelDataComponent cmd = meta.getCustomModelDataComponent();
            // The model string combines the crate's tier and skill, giving a path of the form
            // botchedcrates:key/<tier>_<skill>.
            cmd.setStrings(List.of("botchedcrates:key/" + c.modelTier() + "_" + c.modelSkill()));
            meta.setCustomModelDataComponent(cmd);
        } catch (Throwable t) { /* no component support: it shows as paper */ }
        meta.setEnchantmentGlintOverride(true);
        // Every item flag is set, so vanilla tooltip sections are hidden and only the custom lore
        // shows.
        meta.addItemFlags(ItemFlag.values());
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(keyCrate, PersistentDataType.STRING, c.id);
        // Neither "" nor "preview" is ever put in the ledger by batch, so these keys read 0 uses
        // until batch stamps a real id.
        pdc.set(keyUid, PersistentDataType.STRING, real ? "" : "preview");
        it.setItemMeta(meta);
        return it;
    }

    /** A new batch of {@code amount} keys, registered in the ledger, in stacks of up to 64. */
    public List<ItemStack> batch(CrateDef c, int amount) {
        // A 16-hex-character id cut from a random UUID; every stack of the batch carries the same
        // id.
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        left.put(uid, amount);
        // The ledger is saved before any stack exists, so handed-out keys always have a recorded
        // batch.
        save();
        List<ItemStack> out = new ArrayList<>();
        int rest = amount;
        // Splits into full stacks plus the remainder: 150 gives 64, 64 and 22. An amount of 0 or
        // less makes no stacks, while its entry stays in the ledger until the next load drops it.
        while (rest > 0) {
            int n = Math.min(64, rest);
            ItemStack it = create(c, n, true);
            ItemMeta meta = it.getItemMeta();
            meta.getPersistentDataContainer().set(keyUid, PersistentDataType.STRING, uid);
            it.setItemMeta(meta);
            out.add(it);
            rest -= n;
        }
        return out;
    }

    // ── Read ──

    public boolean isKey(ItemStack it) {
        // Only paper carrying the crate tag counts, so an edited tag on another material isn't a
        // key.
        return it != null && it.getType() == Material.PAPER && it.hasItemMeta()
                && it.getItemMeta().getPersistentDataContainer().has(keyCrate, PersistentDataType.STRING);
    }

    /** The crate id this key opens, or null. */
    public String crateOf(ItemStack it) {
        if (!isKey(it)) return null;
        return it.getItemMeta().getPersistentDataContainer().get(keyCrate, PersistentDataType.STRING);
    }

    private String uidOf(ItemStack it) {
        // A key without a batch tag reads as "", which has no ledger entry.
        return it.getItemMeta().getPersistentDataContainer().getOrDefault(keyUid, PersistentDataType.STRING, "");
    }

    /** Uses left on this key's batch. 0 = spent. */
    public int usesLeft(ItemStack it) {
        if (!isKey(it)) return 0;
        // Unknown batches, including preview and unbatched keys, read 0.
        return left.getOrDefault(uidOf(it), 0);
    }

    /** The outcome of {@link #use}. */
    public enum Use { OK, SPENT, NOT_A_KEY }

    /**
     * Consume uses from {@code it} (a stack in a player's inventory). Decrements the batch and the
     * stack and saves the ledger. Returns the number of uses burned (0 = nothing happened), with
     * {@code why} naming the outcome. A key of a spent batch is removed.
     */
    public int use(ItemStack it, int n, Use[] why) {
        // The outcome is written into why[0], so the caller must pass an array with at least one
        // slot; it starts as NOT_A_KEY for the early return.
        why[0] = Use.NOT_A_KEY;
        if (!isKey(it) || n <= 0) return 0;
        String uid = uidOf(it);
        int have = left.getOrDefault(uid, 0);
        // A spent batch's stack is emptied on the spot, so dead keys vanish when someone tries to
        // use them.
        if (have <= 0) { it.setAmount(0); why[0] = Use.SPENT; return 0; }
        // Capped by the request, the uses left in the batch and the stack's size: with 3 uses
        // left, a stack of 5 and n of 10, 3 are used and the stack drops to 2.
        int used = Math.min(n, Math.min(have, it.getAmount()));
        // A batch that reaches zero is removed instead of being kept at 0.
        if (have - used <= 0) left.remove(uid); else left.put(uid, have - used);
        save();
        // Changes the stack in place, so it only affects the player's inventory when the caller
        // passes the live stack.
        it.setAmount(it.getAmount() - used);
        why[0] = Use.OK;
        return used;
    }

    /**
     * The keys a player is carrying, by crate id - storage contents, then the off-hand.
     * {@code crates} non-null restricts the tally to those crates; null tallies all of them.
     */
    public Map<String, Integer> count(Player p, List<String> crates) {
        // Insertion order keeps crates in the order they are first met in the inventory.
        Map<String, Integer> out = new LinkedHashMap<>();
        PlayerInventory inv = p.getInventory();
        // The storage contents include the hotbar, so the main hand is counted here; the off-hand
        // is outside them and is added on its own.
        for (ItemStack it : inv.getStorageContents()) {
            // Empty slots come back as null and are skipped by crateOf.
            String c = crateOf(it);
            if (c != null && (crates == null || crates.contains(c))) out.merge(c, it.getAmount(), Integer::sum);
        }
        ItemStack off = inv.getItemInOffHand();
        String c = crateOf(off);
        if (c != null && (crates == null || crates.contains(c))) out.merge(c, off.getAmount(), Integer::sum);
        return out;
    }

    /** The player's first key stack for a crate id found in their inventory (off-hand included), or null. */
    public ItemStack find(Player p, String crate) {
        PlayerInventory inv = p.getInventory();
        // main hand first
        ItemStack hand = inv.getItemInMainHand();
        // The held stack is checked first so it is the one returned, even if an earlier slot holds
        // a matching key.
        if (crate.equals(crateOf(hand))) return hand;
        for (ItemStack it : inv.getStorageContents()) if (crate.equals(crateOf(it))) return it;
        ItemStack off = inv.getItemInOffHand();
        if (crate.equals(crateOf(off))) return off;
        return null;
    }

    /**
     * The number of batches that still have uses left.
     */
    public int batches() { return left.size(); }
}
