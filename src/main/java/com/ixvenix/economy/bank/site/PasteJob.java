/*
 * Pastes a Schematic into a world at a fixed corner. It first loads every chunk the footprint
 * covers and holds a ticket on each one. It then runs as a once-per-tick task that places blocks
 * until a time budget runs out. pos is the shared cursor into the schematic's flat data array:
 * each run resumes where the last one stopped, and progress reads the same value. When the cursor
 * reaches the volume, the job stops its task, releases its chunk tickets and passes itself to the
 * done callback. cancel does the same cleanup but does not call done.
 */
package com.ixvenix.economy.bank.site;

import com.ixvenix.economy.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Lays one Schematic down in a world, a slice of blocks per tick.
 *
 * Setting a whole build on one tick would freeze the server, so this works in slices
 * against a per-tick time budget.
 *
 * Holds a ticket on every chunk it touches for the life of the job, so those chunks can't
 * unload while the paste is running.
 */
final class PasteJob implements Runnable {

    private final JavaPlugin plugin;
    private final World world;
    private final int ox, oy, oz;
    private final Schematic src;
    private final boolean clearAir;
    private final CommandSender who;
    private final String label;
    private final Consumer<PasteJob> done;

    /** Map the palette onto blocks that exist on THIS server, cached once. */
    private final Blocks blocks = new Blocks();

    /**
     * Only chunks whose ticket was actually added are kept, so release never removes a ticket this
     * job did not add.
     */
    private final List<Chunk> ticketed = new ArrayList<>();
    private int pos;
    private BukkitTask task;
    private long lastReport;
    /**
     * Read both before the task is first scheduled and at the start of every run. A cancel while
     * chunks are still loading therefore stops the job from ever starting.
     */
    private volatile boolean cancelled;

    PasteJob(JavaPlugin plugin, World world, int ox, int oy, int oz, Schematic src, boolean clearAir,
             CommandSender who, String label, Consumer<PasteJob> done) {
        this.plugin = plugin;
        this.world = world;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.src = src;
        this.clearAir = clearAir;
        this.who = who;
        this.label = label;
        this.done = done;
    }

    /** An all-air schematic of the given size, for blanking a footprint. */
    static Schematic air(int sx, int sy, int sz) {
        // A new int array is all zeros, so every block points at palette entry 0, which is air.
        return new Schematic(sx, sy, sz, new String[]{"air"}, new int[sx * sy * sz]);
    }

    void start() {
        int cx0 = ox >> 4, cz0 = oz >> 4;
        // Shifting right by 4 gives the chunk index, rounding toward negative infinity. With ox -5
        // and sx 20, x spans -5..14, which covers chunks -1 and 0.
        int cx1 = (ox + src.sx - 1) >> 4, cz1 = (oz + src.sz - 1) >> 4;

        List<CompletableFuture<Chunk>> loads = new ArrayList<>();
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                loads.add(world.getChunkAtAsync(cx, cz, true));
            }
        }
        // This runs even if some loads failed; getNow then gives null for those chunks, and they
        // get no ticket. Ticketing and starting the task happen on the main thread.
        CompletableFuture.allOf(loads.toArray(new CompletableFuture[0])).whenComplete((v, err) ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (cancelled || !plugin.isEnabled()) {
                        return;
                    }
                    for (CompletableFuture<Chunk> f : loads) {
                        Chunk c = f.exceptionally(failed -> null).getNow(null);
                        if (c != null && c.addPluginChunkTicket(plugin)) {
                            ticketed.add(c);
                        }
                    }
                    task = Bukkit.getScheduler().runTaskTimer(plugin, this, 1L, 1L);
                }));
    }

    double progress() {
        // Fraction of blocks visited, from 0 to 1. Blocks left in place by "~keep" still count as
        // visited.
        return pos / (double) src.volume();
    }

    boolean cancelled() {
        return cancelled;
    }

    void cancel() {
        cancelled = true;
        // task is still null if the job is cancelled while chunks are loading.
        if (task != null) {
            task.cancel();
        }
        release();
    }

    private void release() {
        for (Chunk c : ticketed) {
            try {
                c.removePluginChunkTicket(plugin);
            } catch (Throwable ignored) {
            }
        }
        ticketed.clear();
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        long budget = Math.max(2L,
                plugin.getConfig().getLong("bank.site.max-ms-per-tick", 15)) * 1_000_000L; // ns
        long t0 = System.nanoTime();
        int vol = src.volume();
        int sx = src.sx, sxz = src.sx * src.sz;

        // Resolve each palette entry once rather than parsing a string per block.
        BlockData[] resolved = new BlockData[src.palette.length];
        boolean[] isAir = new boolean[src.palette.length];
        boolean[] keep = new boolean[src.palette.length];
        for (int i = 0; i < src.palette.length; i++) {
            isAir[i] = src.palette[i].equals("air") || src.palette[i].equals("minecraft:air");
            // A "~keep" entry leaves whatever block is already there untouched.
            keep[i] = src.palette[i].equals("~keep");
        }

        while (pos < vol) {
            int i = pos++;
            int id = src.data[i];
            if (!keep[id]) {
                // The data is ordered x fastest, then z, then y. With sx 4 and sz 3, index 17
                // gives x 1, z 1, y 1.
                int x = i % sx;
                int z = (i / sx) % src.sz;
                int y = i / sxz;
                Block b = world.getBlockAt(ox + x, oy + y, oz + z);
                if (isAir[id]) {
                    // An air entry only clears a non-air block, and only when clearAir is set;
                    // otherwise the existing block stays.
                    if (clearAir && !b.getType().isAir()) {
                        b.setType(Material.AIR, false);
                    }
                } else {
                    BlockData d = resolved[id];
                    if (d == null) {
                        d = resolved[id] = blocks.get(src.palette[id]);
                    }
                    // false = no physics updates.
                    b.setBlockData(d, false);
                }
            }

            // Don't ask the clock every single block.
            if ((i & 0xFF) == 0 && System.nanoTime() - t0 > budget) {
                // The mask passes only every 256th index, so a slice can run past the budget by up
                // to 255 blocks.
                break;
            }
        }

        long now = System.currentTimeMillis();
        // Progress is shown on the action bar at most once every 2 seconds, and only when the
        // sender is an online player.
        if (now - lastReport > 2000 && who instanceof Player p && p.isOnline()) {
            lastReport = now;
            p.sendActionBar(Text.mini("<gold>" + label + " <white>"
                    + (int) (progress() * 100) + "%"));
        }

        // Clean-up matches cancel, and done is called once, after the tickets are released.
        if (pos >= vol) {
            task.cancel();
            release();
            done.accept(this);
        }
    }
}
