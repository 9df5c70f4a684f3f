/*
 * Places, builds and runs the bank building. It remembers where the bank stands in a small YAML
 * state file, asks SitePlan whether to keep, adopt, rebuild or build it, and pastes or clears the
 * land through PasteJob. One busy flag covers every emptiness check, paste and clear, so only one
 * runs at a time and commands that arrive meanwhile are turned away. Once a place is saved,
 * activate loads the design, works out the offset from design to world coordinates and starts a
 * repeating task that keeps bankers, hologram displays and particles going in loaded chunks. The
 * same offset answers the spawn, site-box and vault queries, and Bankers reaches the vault query
 * through a callback. The hub plugin is reached only by reflection, so it may be missing or lack a
 * method.
 */
package com.ixvenix.economy.bank.site;

import com.ixvenix.economy.BotchedEconomyPlugin;
import com.ixvenix.economy.bank.Bankers;
import com.ixvenix.economy.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * The bank as a building.
 *
 * <p>It sits on a BotchedHub bank lot, in its own void world, where an admin stood, or in the old
 * BotchedZones bank world, which is adopted as it is without rebuilding.
 *
 * <p>While active, it keeps the bankers, holograms and particle effects of its BankDesign alive,
 * shifted by the offset of the place it was built at.
 */
public final class BankSite {

    /**
     * Period of the repeating tick task in server ticks, so bankers, signs and effects are checked
     * once every 20 ticks after a first delay of 5.
     */
    private static final long CHECK_TICKS = 20L;

    private final BotchedEconomyPlugin plugin;
    private final Bankers bankers;
    private final File stateFile;
    private final NamespacedKey siteKey;

    /**
     * Everything else keys off this field: saveState writes installed as false when it is null,
     * and refresh treats null as nothing placed yet.
     */
    private SitePlan.Place place;   // null = no bank
    private String designId;        // which bank/<id>.bhs and bank/<id>.json
    /**
     * Set by activate and nulled by deactivate. Non-null is what active() reports, and tick and
     * every query return early or false without it.
     */
    private BankDesign design;      // only while active
    /**
     * Three numbers from design.offset, added to each design x, y and z to get world coordinates.
     * Only meaningful while design is non-null.
     */
    private int[] off;              // design coords to world
    /**
     * Stays true from the start of a build until its paste callback runs, including the async
     * emptiness scan, so a second build or remove can't start on top of it.
     */
    private boolean busy;           // check, paste or clear in progress
    private PasteJob job;
    private BukkitTask ticker;

    /**
     * Keyed by the index in design.bankers, so each banker slot has at most one live entity and a
     * dead or unloaded one is noticed and replaced by index.
     */
    private final Map<Integer, Entity> bankerEntities = new HashMap<>();  // design index to spawned entity
    /**
     * Hologram displays by index in design.holograms, kept the same way as bankerEntities.
     */
    private final Map<Integer, Entity> signEntities = new HashMap<>();

    public BankSite(BotchedEconomyPlugin plugin, Bankers bankers) {
        this.plugin = plugin;
        this.bankers = bankers;
        this.stateFile = new File(plugin.getDataFolder(), "data/bank-site.yml");
        this.siteKey = new NamespacedKey(plugin, "bank_site");
        // Only reads the saved place. Nothing is spawned until refresh, rebuild or a build calls
        // activate.
        loadState();
        // Bankers asks the site which blocks are its vaults.
        bankers.setSiteVaults(this::isSiteVault);
    }

    // Layout: where the bank is

    private void loadState() {
        // No file means no bank, and place stays null.
        if (!stateFile.exists()) {
            return;
        }
        YamlConfiguration y = YamlConfiguration.loadConfiguration(stateFile);
        // A file saved after remove has installed set to false and nothing else, which also leaves
        // place null.
        if (!y.getBoolean("installed", false)) {
            return;
        }
        try {
            // The mode is saved in lower case and upper-cased again here, because valueOf matches
            // the enum names exactly. A name it doesn't know throws IllegalArgumentException,
            // caught below.
            SitePlan.Mode m = SitePlan.Mode.valueOf(
                    y.getString("mode", "WORLD").toUpperCase(Locale.ROOT));
            place = new SitePlan.Place(
                    m, y.getString("world"),
                    y.getInt("x"), y.getInt("y"), y.getInt("z"),
                    y.getString("hub"));
            // Files without a design key fall back to SitePlan's choice for the mode.
            designId = y.getString("design", SitePlan.designFor(m, true));
        } catch (IllegalArgumentException e) {
            // An unknown mode forgets the place, so the bank is placed again.
            plugin.getLogger().warning("data/bank-site.yml has an unknown mode. "
                    + "The bank will be placed again.");
            place = null;
        }
    }

    /**
     * Writes the whole state from scratch each time, so keys of a removed place vanish rather than
     * lingering.
     */
    private void saveState() {
        YamlConfiguration y = new YamlConfiguration();
        y.options().setHeader(List.of(
                "Where the bank building is. Managed by BotchedEconomy: use /eco bank instead of editing this."));
        y.set("installed", place != null);
        if (place != null) {
            // Lower-cased for the file; loadState upper-cases it again.
            y.set("mode", place.mode().name().toLowerCase(Locale.ROOT));
            y.set("world", place.world());
            y.set("x", place.x());
            y.set("y", place.y());
            y.set("z", place.z());
            y.set("hub", place.hub());
            y.set("design", designId);
        }
        try {
            // Creates the data folder on first save. A failed write is only logged, so the
            // in-memory place still holds until restart.
            stateFile.getParentFile().mkdirs();
            y.save(stateFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Couldn't save data/bank-site.yml", e);
        }
    }

    // The lifecycle

    /**
     * Decides where the bank belongs, then starts, adopts, rebuilds or builds it.
     *
     * @param who gets the result, or null
     */
    public void refresh(CommandSender who) {
        // Refused while a check, paste or clear runs, because SitePlan would decide on a place
        // about to change.
        if (busy) {
            tell(who, "<gray>The bank is being built right now. Try again when it's done.");
            return;
        }
        // With the bank off, only a hub lot is released and forgotten. Any other place stays
        // saved, so turning the bank on again resumes it without rebuilding.
        if (!plugin.bank().enabled()) {
            // The bank is switched off: remove the NPCs, leave the building, and give a hub lot back.
            deactivate();
            if (place != null && place.mode() == SitePlan.Mode.HUB && hub() != null) {
                callHub("bankLotReleased");
                place = null;
                designId = null;
                saveState();
            }
            return;
        }
        // Passes the saved place and design, whether the old zones bank world exists, the hub's
        // lot, the auto setting (default true) and a fallback place in the bank's own world, and
        // acts on the returned action, target, design and clearOld flag.
        SitePlan.Decision d = SitePlan.decide(
                place, designId, zonesBankInstalled(), hubLot(),
                plugin.getConfig().getBoolean("bank.site.auto", true),
                new SitePlan.Place(SitePlan.Mode.WORLD, "botched_bank", -58, 40, -58, null),
                true);

        switch (d.action()) {
            case NONE -> tell(who, "<gray>No place for the bank yet. Use <white>/eco bank install here</white>.");
            case KEEP -> {
                // Already in place: only start it.
                designId = d.design();
                activate();
            }
            case ADOPT -> {
                // Use the old BotchedZones bank world as it is; nothing is rebuilt.
                place = d.target();
                designId = d.design();
                saveState();
                plugin.getLogger().info("Took over The Gilded Reserve from BotchedZones (world "
                        + place.world() + "). Nothing was rebuilt.");
                activate();
            }
            // REBUILD skips the emptiness check, since the target is the bank's own land.
            case REBUILD -> build(who, d.target(), d.design(), null, false); // nothing old to clear
            // BUILD checks that the target is empty and, when the decision asks, clears the old
            // place once the new one is finished.
            case BUILD -> build(who, d.target(), d.design(),
                    d.clearOld() ? place : null, // empty the old spot when asked
                    true);                       // only into empty space
        }
    }

    /** Builds the bank so its spawn is where the admin stands. Without force, the space has to be empty. */
    public void installHere(Player p, boolean force) {
        // Uses the design SitePlan picks for an admin-chosen place, loaded from the jar, and
        // quietly returns when it can't be read.
        String id = SitePlan.designFor(SitePlan.Mode.CUSTOM, true);
        BankDesign des = design(id);
        if (des == null) {
            return;
        }
        // Shift the build so its spawn point lands on the admin's block.
        Location l = p.getLocation();
        // Moves the build's corner so the design's spawn falls on the admin's block. For example,
        // standing at x 100 with spawn x 10.5 and origin x 2 gives 100 - 10 + 2 = 92, and y and z
        // work the same way.
        int px = l.getBlockX() - (int) Math.floor(des.spawn[0]) + des.origin[0];
        int py = l.getBlockY() - (int) Math.floor(des.spawn[1]) + des.origin[1];
        int pz = l.getBlockZ() - (int) Math.floor(des.spawn[2]) + des.origin[2];
        World w = l.getWorld();
        // Rejects a base below the world floor or a top above the ceiling before anything is
        // touched. A design 64 tall based at y 300 in a world topping out at 320 fails here.
        if (py < w.getMinHeight() || py + des.sy > w.getMaxHeight()) {
            tell(p, "<red>The bank is " + des.sy + " blocks tall and doesn't fit at this height.");
            return;
        }
        // The old place is cleared once the new one is built; force skips the empty check.
        build(p, new SitePlan.Place(SitePlan.Mode.CUSTOM, w.getName(), px, py, pz, null),
                id, place, !force);
    }

    /** Moves the bank onto the BotchedHub bank lot. */
    public void moveToHub(CommandSender who, boolean force) {
        // Null when the hub plugin is off, has no lot, or its lot is smaller than 116 by 64 by
        // 116.
        SitePlan.Place lot = hubLot();
        if (lot == null) {
            tell(who, "<red>No BotchedHub hub with a bank lot is active.");
            return;
        }
        // sameSpot compares with the current place, so a second move to the same lot builds
        // nothing.
        if (place != null && place.sameSpot(lot)) {
            tell(who, "<gray>The bank is already on the hub.");
            return;
        }
        // The old site is cleared afterwards, unless it is the BotchedZones world.
        build(who, lot, SitePlan.designFor(SitePlan.Mode.HUB, true),
                place != null && place.mode() != SitePlan.Mode.ZONES ? place : null,
                !force);
    }

    /** Pastes the bank again at its place. */
    public void rebuild(CommandSender who) {
        // Reuses the saved place and design with no emptiness check and nothing old to clear.
        if (place == null) {
            tell(who, "<red>The bank isn't placed yet.");
            return;
        }
        build(who, place, designId, null, false);
    }

    /** Takes the bank down: clears a built site, hands a hub lot back, and leaves the BotchedZones world as it is. */
    public void remove(CommandSender who) {
        if (place == null) {
            tell(who, "<gray>There's no bank building.");
            return;
        }
        if (busy) {
            tell(who, "<gray>Wait for the current build to finish.");
            return;
        }
        // Kept because place is nulled below but the clear still needs the old coordinates.
        SitePlan.Place old = place;
        // Detach first, so it doesn't get knocked around while the land is being emptied.
        deactivate();
        // Forgotten and saved before any clearing, so a restart during the clear doesn't bring the
        // bank back.
        place = null;
        designId = null;
        saveState();

        if (old.mode() == SitePlan.Mode.ZONES) {
            // Nothing was built there, so nothing is cleared.
            tell(who, "<gray>The bank stopped using world " + old.world()
                    + ". The world itself wasn't changed.");
            return;
        }
        // A hub lot is never cleared here; only the release call is made. Without the hub plugin
        // running, it falls through to a normal clear.
        if (old.mode() == SitePlan.Mode.HUB && hub() != null) {
            // The plot goes back to the hub, and BotchedHub decides what it looks like after that.
            callHub("bankLotReleased");
            tell(who, "<green>The bank was removed from the hub. BotchedHub is putting its plaza back.");
            return;
        }
        // Replaces the old box with air asynchronously; the message is sent from the clear's
        // callback.
        clear(old, who, () -> tell(who, "<green>The bank building was removed."));
    }

    // Building

    private void build(CommandSender who, SitePlan.Place target, String id, SitePlan.Place clearOld, boolean checkClear) {
        // The same guard also stops remove and refresh; it is checked again because moveToHub,
        // installHere and rebuild call in directly.
        if (busy) {
            tell(who, "<gray>The bank is being built right now.");
            return;
        }
        // Both the JSON design and the world are checked before busy is set, so an early return
        // never leaves the site locked.
        BankDesign des = design(id);
        if (des == null) {
            tell(who, "<red>The bank build " + id + " is missing from the jar.");
            return;
        }
        World w = world(target);
        if (w == null) {
            tell(who, "<red>World " + target.world() + " isn't loaded.");
            return;
        }
        // Set here and cleared by paste's callback, by a read failure in paste, or by findBlock
        // finding a block.
        busy = true;

        Runnable go = () -> paste(who, target, id, des, w, clearOld);
        // Without the check, the paste begins at once on this thread.
        if (!checkClear) {
            go.run();
            return;
        }
        // On a hub lot, blocks inside BotchedHub's placeholder box don't count.
        int[] allowed = target.mode() == SitePlan.Mode.HUB ? hubPlaceholder() : null;
        // The answer comes back on the main thread, so busy and paste are only touched there.
        findBlock(w, target.x(), target.y(), target.z(), des.sx, des.sy, des.sz, allowed, hit -> {
            if (hit == null) {
                go.run();
                return;
            }
            // Releases the lock, since nothing was built and the place stays as it was.
            busy = false;
            String msg = "The bank wasn't built: the space isn't empty (first block at "
                    + hit[0] + ", " + hit[1] + ", " + hit[2] + " in " + w.getName() + "). "
                    + "Clear it, or use the 'force' option to build over it.";
            plugin.getLogger().warning(msg);
            tell(who, "<red>" + msg);
        });
    }

    private void paste(CommandSender who, SitePlan.Place target, String id, BankDesign des, World w,
                       SitePlan.Place clearOld) {
        Schematic s;
        // Reads the block data for this design from the jar. try-with-resources closes the stream
        // even when reading fails.
        try (java.io.InputStream in = plugin.getResource("bank/" + id + ".bhs")) {
            if (in == null) {
                throw new IOException("bank/" + id + ".bhs not in the jar");
            }
            s = Schematic.read(in);
        } catch (IOException e) {
            // busy was set in build, so this early return has to clear it itself.
            busy = false;
            plugin.getLogger().log(Level.WARNING, "Couldn't read the bank build " + id, e);
            tell(who, "<red>Couldn't read the bank build. See the console.");
            return;
        }

        // Remove the NPCs and signs before pasting.
        deactivate();

        // Display name only, chosen by the design id.
        String name = id.equals("branch") ? "Gilded Reserve Branch" : "The Gilded Reserve";
        plugin.getLogger().info("Building " + name + " in " + w.getName() + " at "
                + target.x() + ", " + target.y() + ", " + target.z() + "...");
        tell(who, "<gray>Building " + name + "...");

        // Game rules and time are set only in the bank's own world, never in a hub or admin-picked
        // world.
        if (target.mode() == SitePlan.Mode.WORLD) {
            prepareOwnWorld(w, des);
        }

        // The callback runs when the paste is done and is the only place the new target is saved.
        // If shutdown cancels the job first, place keeps its old value.
        job = new PasteJob(plugin, w, target.x(), target.y(), target.z(), s,
                true, who, "Building " + name, j -> {
            job = null;
            busy = false;
            // The new place is saved and started before the old one is cleared.
            SitePlan.Place old = clearOld;
            place = target;
            designId = id;
            saveState();
            activate();
            plugin.getLogger().info(name + " is ready.");
            tell(who, "<green>" + name + " is ready.");
            // A clear is skipped when the old spot is the new one, which would wipe the fresh
            // build, and when the old place is the zones world, whose land the bank never built.
            if (old != null && !old.sameSpot(target) && old.mode() != SitePlan.Mode.ZONES) {
                // A hub lot is handed back to the hub rather than cleared, as remove does.
                if (old.mode() == SitePlan.Mode.HUB && hub() != null) {
                    callHub("bankLotReleased");
                    return;
                }
                // Passes no sender, so the admin gets only the ready message and the clear is just
                // logged.
                clear(old, null, () -> plugin.getLogger().info(
                        "Cleared the old bank site in " + old.world() + "."));
            }
        });
        job.start();
    }

    /** Fills the old site with air, 116 by 64 by 116 blocks. */
    private void clear(SitePlan.Place old, CommandSender who, Runnable then) {
        // An unloaded world can't be cleared, so the callback runs at once and the land stays as
        // it was.
        World w = Bukkit.getWorld(old.world());
        if (w == null) {
            then.run();
            return;
        }
        // Sets busy again even when called from a paste callback, so a new build waits for the
        // clear to finish.
        busy = true;
        // The air block is always 116 by 64 by 116 from the place's corner, whatever the design's
        // size.
        job = new PasteJob(plugin, w, old.x(), old.y(), old.z(),
                PasteJob.air(116, 64, 116), true, who, "Clearing", j -> {
            job = null;
            busy = false;
            then.run();
        });
        job.start();
    }

    /** Sets the game rules, time and weather of the bank's own world. */
    private void prepareOwnWorld(World w, BankDesign des) {
        // Any error from the server skips the rest of the setup, so later steps may not run.
        try {
            w.setGameRule(org.bukkit.GameRule.DO_DAYLIGHT_CYCLE, false);
            w.setGameRule(org.bukkit.GameRule.DO_WEATHER_CYCLE, false);
            w.setGameRule(org.bukkit.GameRule.DO_MOB_SPAWNING, false);
            w.setGameRule(org.bukkit.GameRule.DO_FIRE_TICK, false);
            // A negative time in the design leaves the world clock alone.
            if (des.time >= 0) {
                w.setTime(des.time);
            }
            w.setStorm(false);
        } catch (Throwable ignored) {
            // Whatever the server refuses here is skipped.
        }
    }

    /**
     * Finds the first block in the box that isn't air and isn't inside allowed. The chunks are loaded
     * asynchronously and their snapshots scanned off the main thread; the answer comes on the main
     * thread, null when the box is empty.
     */
    private void findBlock(World w, int x0, int y0, int z0, int sx, int sy, int sz, int[] allowed, Consumer<int[]> answer) {
        // Arithmetic shift gives floor division by 16, which is right for negative coordinates
        // too. For example, x0 -20 with sx 40 gives chunks -2 through (19 >> 4) = 1.
        int cx0 = x0 >> 4;
        int cz0 = z0 >> 4;
        int cx1 = (x0 + sx - 1) >> 4;
        int cz1 = (z0 + sz - 1) >> 4;
        List<CompletableFuture<Chunk>> loads = new ArrayList<>();
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                // true asks the server to generate a chunk that doesn't exist yet, so every column
                // of the box can be checked.
                loads.add(w.getChunkAtAsync(cx, cz, true));
            }
        }
        CompletableFuture.allOf(loads.toArray(new CompletableFuture[0]))
                .whenComplete((v, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    List<ChunkSnapshot> snaps = new ArrayList<>();
                    for (CompletableFuture<Chunk> f : loads) {
                        // A chunk whose load failed gives null here and is skipped, so its blocks
                        // are never tested.
                        Chunk c = f.exceptionally(failed -> null).getNow(null);
                        if (c != null) {
                            // A snapshot is a copy the async scan can read without touching the
                            // live world.
                            snaps.add(c.getChunkSnapshot(false, false, false));
                        }
                    }
                    // The scan height is cut to the world's range, so a box reaching past the
                    // floor or ceiling is still scanned safely.
                    int minY = Math.max(w.getMinHeight(), y0);
                    int maxY = Math.min(w.getMaxHeight() - 1, y0 + sy - 1);
                    // scan off the main thread
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        int[] hit = null;
                        scan:
                        for (ChunkSnapshot snap : snaps) {
                            int bx = snap.getX() << 4;
                            int bz = snap.getZ() << 4;
                            for (int y = minY; y <= maxY; y++) {
                                for (int lx = 0; lx < 16; lx++) {
                                    int x = bx + lx;
                                    // A chunk on the edge of the box is partly outside it, so each
                                    // column is tested against the box before its blocks are read.
                                    if (x < x0 || x >= x0 + sx) {
                                        continue;
                                    }
                                    for (int lz = 0; lz < 16; lz++) {
                                        int z = bz + lz;
                                        if (z < z0 || z >= z0 + sz) {
                                            continue;
                                        }
                                        // Air counts as empty; other blocks only count when they
                                        // lie outside the allowed box.
                                        if (!snap.getBlockType(lx, y, lz).isAir()
                                                && !SitePlan.inBox(x, y, z, allowed)) {
                                            hit = new int[] { x, y, z };
                                            // The labelled break leaves all the loops at the first
                                            // hit, so the reported block depends on chunk order.
                                            break scan;
                                        }
                                    }
                                }
                            }
                        }
                        // Copied into a final local because the lambda below can't capture the
                        // reassigned hit.
                        int[] found = hit;
                        Bukkit.getScheduler().runTask(plugin, () -> answer.accept(found));
                    });
                }));
    }

    // Tick

    private void activate() {
        // Called first so a repeated activate never leaves two timers or two sets of entities.
        deactivate();
        if (place == null) {
            return;
        }
        design = design(designId);
        World w = world(place);
        // Either lack leaves the bank stopped, with design null so active() is false, but the
        // place stays saved for the next try.
        if (design == null || w == null) {
            plugin.getLogger().warning("The bank can't start: "
                    + (design == null ? "build " + designId + " missing" : "world " + place.world() + " isn't loaded") + ".");
            design = null;
            return;
        }
        // The offset is fixed for the run; every tick and query reuses it until the next activate.
        off = design.offset(place.x(), place.y(), place.z());
        // The first tick comes 5 ticks after start, then one every CHECK_TICKS.
        ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 5L, CHECK_TICKS);

        if (place.mode() == SitePlan.Mode.HUB) {
            // Tell BotchedHub the lot is taken and where the bank's spawn is.
            callHub("bankLotFilled", spawn());
        }
    }

    /**
     * The removed entities are only the ones in the two maps; others left over from before are
     * cleaned up by tickBankers when it respawns.
     */
    public void deactivate() {
        if (ticker != null) {
            ticker.cancel();
        }
        ticker = null;
        bankerEntities.values().forEach(Entity::remove);
        signEntities.values().forEach(Entity::remove);
        bankerEntities.clear();
        signEntities.clear();
        // Nulling design is what stops tick and turns the vault and site queries off.
        design = null;
    }

    /** Stops a running paste and leaves the world the way it is, never rolls back. */
    public void shutdown() {
        // The cancelled job's callback doesn't run, so place is not updated and busy is cleared
        // here instead.
        if (job != null) {
            job.cancel();
        }
        job = null;
        busy = false;
        deactivate();
    }

    private void tick() {
        if (design == null) {
            return;
        }
        // Bukkit.getWorld is used rather than world(), so a tick never loads or creates a world.
        World w = Bukkit.getWorld(place.world());
        if (w == null) {
            return;
        }
        tickBankers(w);
        tickHolograms(w);
        tickEffects(w);
    }

    private void tickBankers(World w) {
        for (int i = 0; i < design.bankers.size(); i++) {
            BankDesign.Banker b = design.bankers.get(i);
            Location at = new Location(w, b.x() + off[0], b.y() + off[1],
                    b.z() + off[2], b.yaw(), 0);
            // Bankers in unloaded chunks are skipped, so entities are only spawned near players;
            // the chunk is found by shifting the block position.
            if (!w.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
                continue;
            }
            Entity e = bankerEntities.get(i);
            // A removed or unloaded entity is no longer valid, so it is replaced on the next tick
            // its chunk is loaded.
            if (e == null || !e.isValid()) {
                // Remove leftover bankers at the spot before spawning a new one.
                for (Entity old : w.getNearbyEntities(at, 1.5, 2.0, 1.5)) {
                    if (old.getPersistentDataContainer().has(siteKey, PersistentDataType.BYTE)
                            || bankers.isBanker(old)) {
                        old.remove();
                    }
                }
                e = bankers.spawnBanker(at);
                // Not persistent, so the entity isn't saved with the chunk and can't outlive the
                // site.
                e.setPersistent(false);
                // The tag lets isSiteEntity and the cleanup above recognise site entities after
                // the maps are cleared.
                e.getPersistentDataContainer().set(siteKey, PersistentDataType.BYTE, (byte) 1);
                bankerEntities.put(i, e);
            }
            lookAtNearest(e, at.getYaw());
        }
    }

    /**
     * Turns a banker toward the nearest player within 6 blocks, or back to its home yaw when nobody is
     * that near. The pitch stays within 40 degrees.
     */
    private static void lookAtNearest(Entity e, float home) {
        // Starts at 6 squared, so only players strictly nearer than 6 blocks can be picked, and
        // the nearest of them wins.
        Player best = null;
        double bestD2 = 6.0 * 6.0;
        for (Player p : e.getLocation().getNearbyPlayers(6.0)) {
            double d = p.getLocation().distanceSquared(e.getLocation());
            if (d < bestD2) {
                bestD2 = d;
                best = p;
            }
        }
        if (best == null) {
            e.setRotation(home, 0f);
            return;
        }
        // Aims from 1.6 blocks above the banker's feet to the player's eyes.
        org.bukkit.util.Vector v = best.getEyeLocation().toVector()
                .subtract(e.getLocation().add(0, 1.6, 0).toVector());
        // Minecraft yaw is 0 toward +z and grows toward -x, hence atan2(-x, z). A player straight
        // to the +x side gives atan2(-1, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-v.getX(), v.getZ()));
        // The minus sign makes a player above give a negative pitch, which looks up, and the
        // result is clamped to between -40 and 40 degrees.
        float pitch = (float) -Math.toDegrees(Math.atan2(v.getY(),
                Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ())));
        e.setRotation(yaw, Math.max(-40f, Math.min(40f, pitch)));
    }

    private void tickHolograms(World w) {
        for (int i = 0; i < design.holograms.size(); i++) {
            BankDesign.Hologram h = design.holograms.get(i);
            Location at = new Location(w, h.x() + off[0], h.y() + off[1], h.z() + off[2]);
            // As with bankers, signs exist only in loaded chunks and are respawned by index when
            // lost.
            if (!w.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
                continue;
            }
            Entity e = signEntities.get(i);
            if (e == null || !e.isValid()) {
                signEntities.put(i, sign(w, at, h));
            }
        }
    }

    private TextDisplay sign(World w, Location at, BankDesign.Hologram h) {
        // The setup runs in the spawn callback, so the display appears already styled and tagged.
        return w.spawn(at, TextDisplay.class, t -> {
            t.setPersistent(false);
            t.getPersistentDataContainer().set(siteKey, PersistentDataType.BYTE, (byte) 1);
            t.setBillboard(Display.Billboard.CENTER);
            t.setShadowed(true);
            // A translucent black backing; the first argument is the alpha.
            t.setBackgroundColor(Color.fromARGB(0x60, 0, 0, 0));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < h.lines().size(); i++) {
                if (i > 0) {
                    sb.append("<newline>");
                }
                // Escaped, so MiniMessage tags in a line show as text.
                String line = Text.escape(h.lines().get(i));
                // Line 0 is the title, bold in the hologram's color; the rest is white.
                sb.append(i == 0 ? "<bold><" + h.color() + ">" + line + "</bold>"
                        : "<white>" + line);
            }
            t.text(Text.mini(sb.toString()));
            // Scaled by the hologram's size.
            t.setTransformation(new Transformation(
                    new Vector3f(), new AxisAngle4f(), new Vector3f(h.size(), h.size(), h.size()),
                    new AxisAngle4f()));
        });
    }

    private void tickEffects(World w) {
        for (BankDesign.Effect fx : design.effects) {
            Location at = new Location(w, fx.x() + off[0], fx.y() + off[1], fx.z() + off[2]);
            // Particles are spent only where the chunk is loaded and some player is within 32
            // blocks.
            if (!w.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)
                    || at.getNearbyPlayers(32.0).isEmpty()) {
                continue;
            }
            try {
                // The design's count is multiplied by 4, so a count of 5 gives 20 particles,
                // spread by dx, dy and dz at speed 0.
                w.spawnParticle(org.bukkit.Particle.valueOf(fx.type()), at, fx.count() * 4, fx.dx(), fx.dy(), fx.dz(), 0);
            } catch (IllegalArgumentException ignored) {
                // A particle name this server doesn't know is skipped.
            }
        }
    }

    // Identity and queries

    /** Whether the bank is running. */
    public boolean active() {
        return design != null;
    }

    public boolean busy() {
        return busy;
    }

    /** Where players enter the bank, or null when it isn't running. */
    public Location spawn() {
        if (design == null) {
            return null;
        }
        // Null too when the world isn't loaded, which callHub in activate can pass on.
        World w = Bukkit.getWorld(place.world());
        if (w == null) {
            return null;
        }
        return new Location(w, design.spawn[0] + off[0], design.spawn[1] + off[1],
                design.spawn[2] + off[2], (float) design.spawn[3], (float) design.spawn[4]);
    }

    /** Whether a location is in the bank's box, which reaches 8 blocks below and 32 above the building. */
    public boolean inSite(Location l) {
        if (design == null || l == null || l.getWorld() == null
                || !l.getWorld().getName().equals(place.world())) {
            return false;
        }
        int x = l.getBlockX();
        int y = l.getBlockY();
        int z = l.getBlockZ();
        // x and z cover the design's footprint from the corner, excluding the far edge. y runs
        // from 8 below the base to 31 above the top, so with base 40 and height 64 it covers 32
        // through 135.
        return x >= place.x() && x < place.x() + design.sx
                && z >= place.z() && z < place.z() + design.sz
                && y >= place.y() - 8 && y < place.y() + design.sy + 32;
    }

    /** Four blocks below the bank's base, or Integer.MIN_VALUE when it isn't placed. */
    public int floorY() {
        // Depends only on the saved place, so it answers even while the bank is stopped.
        return place == null ? Integer.MIN_VALUE : place.y() - 4;
    }

    /** Whether a block is one of the running bank's vaults. */
    public boolean isSiteVault(Block b) {
        // Vaults count only while the bank runs, since the offset and vault list come from the
        // active design.
        if (design == null || !b.getWorld().getName().equals(place.world())) {
            return false;
        }
        // A linear scan of the vault list, comparing each vault after the offset is added.
        for (int[] v : design.vaults) {
            if (v[0] + off[0] == b.getX() && v[1] + off[1] == b.getY()
                    && v[2] + off[2] == b.getZ()) {
                return true;
            }
        }
        return false;
    }

    /** Whether an entity was spawned by the site. */
    public boolean isSiteEntity(Entity e) {
        // True for any entity carrying the tag, including leftovers from earlier runs not held in
        // the maps.
        return e.getPersistentDataContainer().has(siteKey, PersistentDataType.BYTE);
    }

    public List<String> info() {
        List<String> out = new ArrayList<>();
        if (place == null) {
            out.add("<gray>The bank building isn't placed.");
            return out;
        }
        // The percent comes from the running job, for example a progress of 0.42 shows as 42%. It
        // is blank while busy without a job, as during the emptiness scan.
        out.add("<gold>Bank building: <white>" + (designId.equals("branch")
                ? "Gilded Reserve Branch" : "The Gilded Reserve")
                + (busy ? " <yellow>(building " + (job == null ? "" : (int) (job.progress() * 100) + "%") + ")" : ""));
        out.add("<gray>Where: <white>" + place.world() + " " + place.x() + ", " + place.y() + ", "
                + place.z() + " <gray>("
                + switch (place.mode()) {
                    case HUB -> "hub lot" + (place.hub() == null ? "" : " of " + place.hub());
                    case WORLD -> "its own world";
                    case CUSTOM -> "placed by an admin";
                    case ZONES -> "the old BotchedZones Bank world";
                } + ")");
        out.add("<gray>Bankers: <white>" + (design == null ? 0 : design.bankers.size())
                + " <gray>Vaults: <white>" + (design == null ? 0 : design.vaults.size())
                + " <gray>Running: <white>" + active());
        return out;
    }

    // Helpers

    private final Map<String, BankDesign> designs = new HashMap<>();

    /**
     * Designs are cached by id. When loading returns null, computeIfAbsent stores nothing, so a
     * missing or broken design is tried again on the next call.
     */
    private BankDesign design(String id) {
        if (id == null) {
            return null;
        }
        return designs.computeIfAbsent(id, k -> {
            try (java.io.InputStream in = plugin.getResource("bank/" + k + ".json")) {
                return in == null ? null : new BankDesign(k, in);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Couldn't read bank/" + k + ".json", e);
                return null;
            }
        });
    }

    /**
     * Gets the place's world, loading it if needed. A new void world is only created for the bank's
     * own world; any other world is only loaded when it is already saved.
     */
    private World world(SitePlan.Place p) {
        // An already loaded world is returned as it is, whatever its generator.
        World w = Bukkit.getWorld(p.world());
        if (w != null) {
            return w;
        }
        boolean own = p.mode() == SitePlan.Mode.WORLD;
        boolean exists = worldSaved(p.world());
        // Only the bank's own world may be created from nothing; other modes need a saved world,
        // so a typo can't create a new one.
        if (!own && !exists) {
            return null;
        }
        // Worlds loaded from disk here also get the void generator, which only matters for chunks
        // not yet generated.
        try {
            return new org.bukkit.WorldCreator(p.world())
                    .generator(new VoidGenerator())
                    .generateStructures(false)
                    .createWorld();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "Couldn't load world " + p.world(), t);
            return null;
        }
    }

    /**
     * Is there a world of this name saved on disk, loaded or not? Checks the classic layout
     * (name/level.dat) and the layout where dimensions live in dimensions/&lt;namespace&gt;/&lt;name&gt;
     * with a region or data folder.
     */
    static boolean worldSaved(String name) {
        // A world folder with a level.dat under the server's world container.
        if (new File(Bukkit.getWorldContainer(), name + "/level.dat").exists()) {
            return true;
        }
        // The first world's folder tells which namespace folder the other dimensions are saved in.
        if (Bukkit.getWorlds().isEmpty()) {
            return false;
        }
        // The parent of the first world's folder is taken as the namespace folder, and the layout
        // only counts when that folder sits directly inside one named dimensions.
        File namespace = Bukkit.getWorlds().get(0).getWorldFolder().getParentFile();
        if (namespace == null || namespace.getParentFile() == null
                || !"dimensions".equals(namespace.getParentFile().getName())) {
            return false;
        }
        // The name is lower-cased with spaces as underscores before looking for its dimension
        // folder.
        File f = new File(namespace, name.toLowerCase(Locale.ROOT).replace(' ', '_'));
        return f.isDirectory() && (new File(f, "region").isDirectory() || new File(f, "data").isDirectory());
    }

    /**
     * Is the old BotchedZones bank world bz_bank installed? Yes when the world is loaded or saved
     * AND a data file of the plugins that install it marks the bank map as installed.
     */
    private boolean zonesBankInstalled() {
        // Without the world present, the data files aren't read at all.
        if (Bukkit.getWorld("bz_bank") == null && !worldSaved("bz_bank")) {
            return false;
        }
        // The parent of this plugin's data folder is the plugins folder, where the three data
        // files are looked up.
        File plugins = plugin.getDataFolder().getParentFile();
        for (String f : new String[] { "BotchedSkills/worlds/data.yml", "BotchedZones/data.yml", "BotchedZones.old/data.yml" }) {
            File file = new File(plugins, f);
            // Any one of the files marking the bank map as installed is enough.
            if (file.exists() && YamlConfiguration.loadConfiguration(file).getBoolean("maps.bank.installed", false)) {
                return true;
            }
        }
        return false;
    }

    /** BotchedHub, when it is enabled. */
    private Plugin hub() {
        Plugin p = Bukkit.getPluginManager().getPlugin("BotchedHub");
        // A plugin that is installed but disabled counts as absent.
        return p != null && p.isEnabled() ? p : null;
    }

    /** The hub's bank lot as a place, or null when BotchedHub has none or it is too small. */
    @SuppressWarnings("unchecked")
    private SitePlan.Place hubLot() {
        Map<String, Object> m = hubMap();
        if (m == null) {
            return null;
        }
        try {
            // A missing key throws NullPointerException and a wrong type ClassCastException; both
            // are caught below, so a lot that can't be read just means no lot.
            int sx = ((Number) m.get("sx")).intValue();
            int sy = ((Number) m.get("sy")).intValue();
            int sz = ((Number) m.get("sz")).intValue();
            // Checks the lot against the same 116 by 64 by 116 box that clear uses.
            if (!SitePlan.fits(sx, sy, sz, 116, 64, 116)) {
                plugin.getLogger().warning("The hub's bank lot is too small for the bank ("
                        + sx + "x" + sy + "x" + sz + ").");
                return null;
            }
            return new SitePlan.Place(SitePlan.Mode.HUB,
                    (String) m.get("world"),
                    ((Number) m.get("x")).intValue(), ((Number) m.get("y")).intValue(), ((Number) m.get("z")).intValue(),
                    (String) m.get("hub"));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("BotchedHub sent a bank lot BotchedEconomy doesn't understand: " + m);
            return null;
        }
    }

    /** The box of BotchedHub's placeholder on the lot, which a build may paste over. */
    private int[] hubPlaceholder() {
        Map<String, Object> m = hubMap();
        // Only an int array is used as the box; anything else means no placeholder, so every block
        // on the lot counts.
        return m != null && m.get("placeholder") instanceof int[] box ? box : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, Object> hubMap() {
        Plugin h = hub();
        if (h == null) {
            return null;
        }
        try {
            // Reflection keeps this class free of compile-time ties to the hub plugin. A method
            // with this name that returns something other than a Map gives null.
            Object r = h.getClass().getMethod("bankLot").invoke(h);
            return r instanceof Map ? (Map<String, Object>) r : null;
        } catch (NoSuchMethodException e) {
            return null; // a BotchedHub without bank lots
        } catch (Throwable t) {
            // Logged only at FINE, since hubLot is asked on every refresh.
            plugin.getLogger().log(Level.FINE, "BotchedHub bankLot failed", t);
            return null;
        }
    }

    /** Calls a BotchedHub method by name, with no argument or one Location. A missing method is ignored. */
    private void callHub(String method, Object... args) {
        Plugin h = hub();
        if (h == null) {
            return;
        }
        try {
            // Only args[0] is passed, and it has to be a Location, so other argument counts or
            // types can't reach a hub method.
            if (args.length == 0) {
                h.getClass().getMethod(method).invoke(h);
            } else {
                h.getClass().getMethod(method, Location.class).invoke(h, args[0]);
            }
        } catch (NoSuchMethodException ignored) {
            // a BotchedHub without this method
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "BotchedHub " + method + " failed", t);
        }
    }

    private static void tell(CommandSender who, String mini) {
        // A null sender, such as an automatic refresh or a clear after a move, gets no message.
        if (who != null) {
            who.sendMessage(Text.mini(mini));
        }
    }
}
