/*
 * Keeps a registry of crate stands in two maps and draws each stand as a barrier block plus
 * non-persistent item and text displays tagged with the spot id. Placed stands are read from and
 * written to YAML, while hub stands are rebuilt from the hooks on each syncHubs. load has to run
 * before syncHubs or tick so that placed stands and the remembered hub blocks exist, and save
 * rewrites both files whenever either kind changes. tick respawns missing displays and steps tier
 * spots through their skills, while refresh updates live displays in place. restoreHubs and sweep
 * undo the world changes by putting hub blocks back from saved block data and removing leftover
 * tagged entities.
 */
package com.ixvenix.crates;

import com.ixvenix.crates.ui.Ui;
import com.ixvenix.crates.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The crate stands. A spot is a block in the world where a crate sits.
 *
 * Two kinds:
 *   - placed: made with /crates place, removed with /crates remove
 *   - hub:    taken from the hooks' hub spots on every sync
 *
 * Placed spots are saved to data/spots.yml. Hub spots are not saved;
 * only the blocks they replaced are, in data/hub-blocks.yml, so they
 * can be put back.
 *
 * Each stand is a barrier block holding the spot, one item display
 * showing the crate model, and for placed spots an optional text label.
 *
 * Skills: a spot set to a whole tier cycles through the skills of that
 * tier's listed crates. A spot set to a single crate always shows its own.
 */
public final class Spots {

    private final BotchedCrates plugin;
    /**
     * Written into every display's persistent data with the spot id, so sweep can find stands that
     * outlived their Spot objects.
     */
    private final NamespacedKey tag;
    private final File file;
    private final File hubFile;

    /**
     * Keyed by ids like "p1". Insertion order keeps saves in load order and makes all() list
     * placed spots before hub spots.
     */
    private final Map<String, Spot> placed = new LinkedHashMap<>();
    /**
     * Keyed "hub:<hub>:<crate>" and replaced wholesale on each syncHubs.
     */
    private final Map<String, Spot> hubs = new LinkedHashMap<>();
    /** What a hub stand's block was, so ending the run can put it back. */
    private final Map<String, String> hubBlocks = new LinkedHashMap<>();

    public Spots(BotchedCrates plugin) {
        this.plugin = plugin;
        this.tag = plugin.key("spot");
        this.file = new File(plugin.getDataFolder(), "data/spots.yml");
        this.hubFile = new File(plugin.getDataFolder(), "data/hub-blocks.yml");
    }

    public NamespacedKey tag() {
        return tag;
    }

    // ---------------------------------------------------------------- load/save

    public void load() {
        // Clearing first makes this a full reload, not a merge. Missing values fall back to crate
        // "common", world "world" and coordinate 0.
        placed.clear();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection s = y.getConfigurationSection("spots");
        if (s != null) {
            for (String id : s.getKeys(false)) {
                ConfigurationSection c = s.getConfigurationSection(id);
                if (c == null) {
                    continue;
                }
                // The hub flag is false because only placed spots are stored in this file.
                placed.put(id, new Spot(id, c.getString("crate", "common"),
                        look(c.getString("look", "grasslands")), c.getString("world", "world"),
                        c.getInt("x"), c.getInt("y"), c.getInt("z"),
                        (float) c.getDouble("yaw"), false));
            }
        }
        // Reloading these keeps the original block data available after a restart. The block is
        // already a barrier by then, so claim would return early and record nothing, leaving
        // restore with nothing to put back.
        hubBlocks.clear();
        YamlConfiguration h = YamlConfiguration.loadConfiguration(hubFile);
        ConfigurationSection b = h.getConfigurationSection("blocks");
        if (b != null) {
            for (String k : b.getKeys(false)) {
                // On disk ";" stands in for "," in the block keys.
                hubBlocks.put(k.replace(';', ','), b.getString(k));
            }
        }
    }

    /**
     * Each call writes every placed spot and every hub block, so both files mirror memory, and
     * callers run it after each change.
     */
    public void save() {
        YamlConfiguration y = new YamlConfiguration();
        y.options().setHeader(List.of("BotchedCrates: crate stands placed with /crates place. "
                + "Use /crates remove instead of editing this."));
        for (Spot s : placed.values()) {
            String p = "spots." + s.id + ".";
            y.set(p + "crate", s.crate);
            y.set(p + "look", s.look);
            y.set(p + "world", s.world);
            y.set(p + "x", s.x);
            y.set(p + "y", s.y);
            y.set(p + "z", s.z);
            y.set(p + "yaw", (double) s.yaw);
        }
        save(y, file);

        YamlConfiguration h = new YamlConfiguration();
        h.options().setHeader(List.of("BotchedCrates: the hub blocks under each crate stand, "
                + "put back when the plugin stops."));
        for (Map.Entry<String, String> e : hubBlocks.entrySet()) {
            // Commas in the key become ";" on disk, and load turns them back.
            h.set("blocks." + e.getKey().replace(',', ';'), e.getValue());
        }
        save(h, hubFile);
    }

    private void save(YamlConfiguration y, File f) {
        try {
            // Creates the data folder on first save. A failure is only logged, and the in-memory
            // state stays as it is.
            f.getParentFile().mkdirs();
            y.save(f);
        } catch (IOException e) {
            plugin.getLogger().warning("Couldn't save " + f.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Every look folds to the one default, so a look always names a model
     * that exists.
     */
    public static String look(String s) {
        return "grasslands";
    }

    // ---------------------------------------------------------------- registry

    public Collection<Spot> placed() {
        return placed.values();
    }

    public List<Spot> all() {
        List<Spot> l = new ArrayList<>(placed.values());
        l.addAll(hubs.values());
        return l;
    }

    public Spot get(String id) {
        Spot s = placed.get(id);
        return s != null ? s : hubs.get(id);
    }

    /** The spot a block belongs to, or null. */
    public Spot at(Block b) {
        if (b == null) {
            return null;
        }
        for (Spot s : all()) {
            if (s.is(b)) {
                return s;
            }
        }
        return null;
    }

    /**
     * The closest spot within range that accepts a crate of this kind, or null.
     */
    public Spot nearest(Location l, CrateDef c, double range) {
        // Squared distances are compared, so no square root is needed. Starting at range squared
        // means only spots strictly inside range can win: with range 5 the limit is 25, and a spot
        // centre exactly 3,4,0 away gives 25 and is rejected.
        Spot best = null;
        double bd = range * range;
        for (Spot s : all()) {
            if (!accepts(s, c) || !s.world.equals(l.getWorld().getName())) {
                continue;
            }
            // The 0.5 offsets measure from the block centre, not its corner.
            double dx = s.x + 0.5 - l.getX();
            double dy = s.y + 0.5 - l.getY();
            double dz = s.z + 0.5 - l.getZ();
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bd) {
                bd = d;
                best = s;
            }
        }
        return best;
    }

    /** Whether a spot puts out this crate. A tier spot takes any crate of its tier. */
    public boolean accepts(Spot s, CrateDef c) {
        // A spot set to tier "rare" accepts any crate whose tier is "rare", while a single-crate
        // spot needs an exact id match.
        return s.crate.equals(c.id)
                || (plugin.crates().isTier(s.crate) && s.crate.equals(c.tier));
    }

    // ---------------------------------------------------------------- placing

    /**
     * Stand a crate on a block. The crate goes on the block above.
     */
    public Spot place(Block on, String crate, String look, float facing) {
        // Takes the lowest unused number, so with p1 and p3 left after removing p2, the next
        // placement reuses p2.
        int n = 1;
        while (placed.containsKey("p" + n)) {
            n++;
        }
        Block b = on.getRelative(0, 1, 0);
        Spot s = new Spot("p" + n, crate, look(look), b.getWorld().getName(),
                b.getX(), b.getY(), b.getZ(), snap(facing), false);

        // The barrier goes in without physics updates. The spot is stored and saved before its
        // displays are spawned.
        b.setType(Material.BARRIER, false);
        placed.put(s.id, s);
        save();
        spawn(s);
        return s;
    }

    public void remove(Spot s) {
        // Hub spots come and go only through syncHubs, so they are ignored here.
        if (s.hub) {
            return;
        }
        placed.remove(s.id);
        despawn(s);

        World w = s.w();
        if (w != null) {
            Block b = w.getBlockAt(s.x, s.y, s.z);
            // Only a barrier is cleared, so a block someone has since put there is left alone.
            if (b.getType() == Material.BARRIER) {
                b.setType(Material.AIR, false);
            }
        }
        save();
    }

    /**
     * Turn a player's yaw around so the stand faces the player, snapped
     * to a quarter turn.
     */
    public static float snap(float playerYaw) {
        // A player yaw of 30 becomes 210, which side rounds to 180.
        return side(playerYaw + 180f);
    }

    /**
     * Round any yaw to the nearest quarter turn, in the range 0..360.
     */
    public static float side(float yaw) {
        // Math.round of a double gives a long, and Java's remainder keeps the sign, so negative
        // turns need the fix below. Yaw -100 rounds to -1 turn, giving -90 and then 270. Yaw 315
        // rounds to 4 turns, giving 360 and then 0.
        float y = Math.round(yaw / 90.0) * 90L % 360L;
        return y < 0 ? y + 360f : y;
    }

    // ---------------------------------------------------------------- the hub

    /**
     * Put the hub stands on the blocks the hooks say to, putting back the
     * blocks of stands that are gone or moved.
     */
    public void syncHubs() {
        // When the hub is disabled this map stays empty, so every current hub stand is torn down
        // and its block restored.
        Map<String, Spot> fresh = new LinkedHashMap<>();
        if (plugin.getConfig().getBoolean("hub.enabled", true)) {
            for (Hooks.HubSpot h : plugin.hooks().hubSpots()) {
                if (h.block() == null || h.block().getWorld() == null) {
                    continue;
                }
                Location b = h.block();
                // The id depends only on hub and crate, so a stand keeps its identity across syncs
                // as long as those stay the same.
                String id = "hub:" + h.hub() + ":" + h.crate();
                float yaw = 0f;
                // Turn the stand toward the point the hook gives, if any.
                if (h.face() != null) {
                    double dx = h.face().getX() - (b.getBlockX() + 0.5);
                    double dz = h.face().getZ() - (b.getBlockZ() + 0.5);
                    // Uses Minecraft's yaw convention, where 0 faces +Z and 90 faces -X. A face
                    // point due east (dx 1, dz 0) gives atan2(-1, 0) = -90, which side turns into
                    // 270.
                    yaw = side((float) Math.toDegrees(Math.atan2(-dx, dz)));
                }

                Spot old = hubs.get(id);
                // The old object is reused only when it sits on the same block, which keeps its
                // displays and any open in progress. A moved stand gets a new Spot, so the loop
                // below treats the old one as gone.
                Spot s = old != null && old.x == b.getBlockX() && old.y == b.getBlockY()
                        && old.z == b.getBlockZ() ? old
                        : new Spot(id, h.crate(), look(h.theme()), b.getWorld().getName(),
                                b.getBlockX(), b.getBlockY(), b.getBlockZ(), yaw, true);
                // A kept spot picks up the hook's current crate, look and facing.
                s.crate = h.crate().toLowerCase(Locale.ROOT);
                s.look = look(h.theme());
                s.yaw = yaw;
                fresh.put(id, s);
            }
        }

        for (Spot old : hubs.values()) {
            Spot now = fresh.get(old.id);
            // This compares identity: a kept spot is the same object, while a missing or new
            // object means the old stand is gone or moved.
            if (now == old) {
                continue;
            }
            // Gone or moved. Finish any open first, then take the crate
            // off and put the block back.
            if (old.busy != null) {
                old.busy.finishNow();
            }
            despawn(old);
            restore(old);
        }

        // Every current stand is then claimed. One with a live display is refreshed, and any other
        // is spawned.
        hubs.clear();
        hubs.putAll(fresh);
        for (Spot s : hubs.values()) {
            claim(s);
            if (s.base != null && s.base.isValid()) {
                refresh(s); // the crate or look may have changed under a same-place spot
            } else {
                spawn(s);
            }
        }
        // Persists the hub block records that claim and restore changed.
        save();
    }

    /**
     * Only loaded chunks are touched. The original block data is recorded only the first time, so
     * later claims never record the barrier itself.
     */
    private void claim(Spot s) {
        World w = s.w();
        if (w == null || !s.loaded()) {
            return;
        }
        Block b = w.getBlockAt(s.x, s.y, s.z);
        if (b.getType() == Material.BARRIER) {
            return; // already claimed
        }
        if (!hubBlocks.containsKey(s.key())) {
            hubBlocks.put(s.key(), b.getBlockData().getAsString());
        }
        b.setType(Material.BARRIER, false);
    }

    private void restore(Spot s) {
        // The record is removed even when the world is missing or the block is no longer a
        // barrier, so in those cases it is dropped for good.
        String data = hubBlocks.remove(s.key());
        World w = s.w();
        if (data == null || w == null) {
            return;
        }
        Block b = w.getBlockAt(s.x, s.y, s.z);
        if (b.getType() != Material.BARRIER) {
            return; // someone built over it; leave it alone
        }
        try {
            // Parses the string that claim stored with getAsString. Data that cannot be parsed is
            // logged and the barrier stays.
            b.setBlockData(Bukkit.createBlockData(data), false);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Couldn't put back the hub block at " + s.key() + ": " + data);
        }
    }

    /**
     * Restore records for spots that are not in hubs stay in the file.
     */
    public void restoreHubs() {
        for (Spot s : hubs.values()) {
            despawn(s);
            restore(s);
        }
        hubs.clear();
        save();
    }

    // ---------------------------------------------------------------- rendering

    /**
     * The stand model for a tier, skill and look. With open set, the
     * model without its lid.
     */
    public static ItemStack baseItem(String tier, String skill, String look, boolean open) {
        // With tier "rare", skill "mining", look "grasslands" and open set, the model string is
        // "botchedcrates:crate/rare_mining_grasslands_base". If setting it throws, the item is
        // left as a trapped chest with no model string.
        ItemStack it = new ItemStack(Material.TRAPPED_CHEST);
        ItemMeta m = it.getItemMeta();
        try {
            CustomModelDataComponent cmd = m.getCustomModelDataComponent();
            cmd.setStrings(List.of("botchedcrates:crate/" + tier
                    + "_" + skill + "_" + look + (open ? "_base" : "")));
            m.setCustomModelDataComponent(cmd);
        } catch (Throwable ignored) {
        }
        it.setItemMeta(m);
        return it;
    }

    /** The lid on its own. */
    public static ItemStack lidItem(String tier, String look) {
        ItemStack it = new ItemStack(Material.TRAPPED_CHEST);
        ItemMeta m = it.getItemMeta();
        try {
            // Uses an item model key such as "crate/lid_rare_grasslands" in the botchedcrates
            // namespace, and on failure leaves the item unchanged.
            m.setItemModel(new NamespacedKey("botchedcrates", "crate/lid_" + tier + "_" + look));
        } catch (Throwable ignored) {
        }
        it.setItemMeta(m);
        return it;
    }

    /**
     * What this spot draws its tier from. Resolved live, not cached, so
     * a changed crate definition shows on the next refresh.
     */
    String tierOf(Spot s) {
        // A crate id that is neither a tier nor a known crate falls back to "common".
        if (plugin.crates().isTier(s.crate)) {
            return s.crate;
        }
        CrateDef c = plugin.crates().get(s.crate);
        return c == null ? "common" : c.modelTier();
    }

    /**
     * What skill to show right now. A tier spot shows the skill it is
     * cycling through; a single crate always shows its own.
     */
    String skillOf(Spot s) {
        if (plugin.crates().isTier(s.crate)) {
            return s.shownSkill;
        }
        CrateDef c = plugin.crates().get(s.crate);
        // An unknown crate id falls back to the "general" skill.
        return c == null ? "general" : c.modelSkill();
    }

    /** Show the stand, replacing any displays it already has. */
    public void spawn(Spot s) {
        // Unloaded spots are skipped, and tick spawns them once their chunk is loaded.
        if (!s.loaded()) {
            return;
        }
        // Removing the old displays first keeps two sets from stacking.
        despawn(s);

        Location c = s.center();
        if (c == null) {
            return;
        }

        // A placed spot only refills air with a barrier. A hub spot goes through claim, so its
        // original block is recorded before it is replaced.
        if (!s.hub) {
            Block b = c.getBlock();
            if (b.getType().isAir()) {
                b.setType(Material.BARRIER, false);
            }
        } else {
            claim(s);
        }

        s.base = c.getWorld().spawn(c, ItemDisplay.class, d -> {
            // The displays are not saved with the chunk. They are set up inside the spawn
            // callback, so they appear already configured, and tick recreates them after a reload.
            d.setPersistent(false);
            d.setItemStack(baseItem(tierOf(s), skillOf(s), s.look, false));
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            d.setRotation(s.yaw, 0f);
            d.setBillboard(Display.Billboard.FIXED);
            d.setViewRange(1.5f);
            d.setBrightness(null);
            d.getPersistentDataContainer().set(tag, PersistentDataType.STRING, s.id);
        });

        if (!s.hub && plugin.getConfig().getBoolean("placed.hologram", true)) {
            // The label floats above the block centre at a configurable height, 1.15 by default.
            Location l = s.center().add(0, plugin.getConfig().getDouble("placed.hologram-height", 1.15), 0);
            s.label = c.getWorld().spawn(l, TextDisplay.class, t -> {
                t.setPersistent(false);
                t.setBillboard(Display.Billboard.CENTER);
                t.text(Text.mini(labelText(s)));
                t.setShadowed(true);
                t.setBackgroundColor(Color.fromARGB(85, 0, 0, 0));
                t.setViewRange(0.6f);
                t.getPersistentDataContainer().set(tag, PersistentDataType.STRING, s.id);
            });
        }
    }

    private String labelText(Spot s) {
        // The name comes from the tier's crate name, then the crate definition's name, and
        // otherwise a prettified id.
        String name = plugin.crates().isTier(s.crate)
                ? plugin.crates().tierCrateName(s.crate)
                : plugin.crates().get(s.crate) != null
                ? plugin.crates().get(s.crate).name : Text.pretty(s.crate);
        return "<bold>" + name + "</bold>\n<gray>Right-click with a key"
                + "\n<dark_gray>Left-click to see prizes";
    }

    /** Freshen the stand in place, e.g. after a skill cycle. */
    public void refresh(Spot s) {
        if (s.base != null && s.base.isValid()) {
            s.base.setItemStack(baseItem(tierOf(s), skillOf(s), s.look, false));
            s.base.setRotation(s.yaw, 0f);
            // Sets the display's transformation back to identity: no offset, no rotation, unit
            // scale.
            s.base.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
                    new Vector3f(1, 1, 1), new Quaternionf()));
        }
        if (s.label != null && s.label.isValid()) {
            s.label.text(Text.mini(labelText(s)));
        }
    }

    public void despawn(Spot s) {
        if (s.base != null) {
            s.base.remove();
        }
        if (s.label != null) {
            s.label.remove();
        }
        // Clearing the handles makes tick and spawn treat the stand as missing.
        s.base = null;
        s.label = null;
    }

    /**
     * Cycles the skill on tier spots every third call, and respawns
     * stands that are missing their displays.
     */
    public void tick(long count) {
        // Skills advance when count is a multiple of 3 and the config allows it.
        boolean cycle = plugin.getConfig().getBoolean("hub.cycle-skills", true) && count % 3 == 0;

        for (Spot s : all()) {
            if (!s.loaded()) {
                if (s.base != null) {
                    // Drop the handles while the spot is unloaded.
                    despawn(s);
                }
                continue;
            }
            if (s.base == null || !s.base.isValid()) {
                spawn(s);
                continue;
            }
            // A placed stand that has lost only its label is respawned in full.
            if (s.label == null && !s.hub && plugin.getConfig().getBoolean("placed.hologram", true)) {
                spawn(s);
                continue;
            }

            // Stands with an open in progress are not cycled, so the model does not change
            // mid-open.
            if (cycle && s.busy == null && plugin.crates().isTier(s.crate)) {
                // Step on to the tier's next listed skill, so cycling
                // walks the whole list and comes back to the start.
                List<CrateDef> list = new ArrayList<>();
                for (CrateDef c : plugin.crates().ofTier(s.crate)) {
                    if (c.listed) {
                        list.add(c);
                    }
                }
                if (list.size() > 1) {
                    // If shownSkill is not in the list, i stays 0 and the next skill is index 1.
                    // With skills mining, farming and combat and combat shown, i is 2 and (2 + 1)
                    // % 3 gives mining. A tier with one listed crate never cycles.
                    int i = 0;
                    for (int k = 0; k < list.size(); k++) {
                        if (list.get(k).modelSkill().equals(s.shownSkill)) {
                            i = k;
                        }
                    }
                    s.shownSkill = list.get((i + 1) % list.size()).modelSkill();
                    refresh(s);
                }
            }
        }
    }

    // ---------------------------------------------------------------- hygiene

    /**
     * Remove every entity carrying our spot tag in any world, such as
     * stands left over from a crash or a reload.
     */
    public void sweep() {
        for (World w : Bukkit.getWorlds()) {
            for (Entity e : w.getEntities()) {
                // Removes tagged entities in the loaded entity lists, whichever Spot they came
                // from.
                if (e.getPersistentDataContainer().has(tag, PersistentDataType.STRING)) {
                    e.remove();
                }
            }
        }
    }

    public void despawnAll() {
        for (Spot s : all()) {
            despawn(s);
        }
    }

    public static boolean art(Player p) {
        return Ui.art(p);
    }
}
