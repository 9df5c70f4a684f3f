/* Stand-in for the Paper API's org.bukkit.World: blocks kept sparse per chunk over a default terrain
   (no generator: flat, stone below y 64 and grass at 64; with a generator: air, as the bank's void one makes),
   entities, spawn, game rules, time and weather. Chunks load on use, near players or with a ticket,
   and stay loaded. */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class World {
    private static final int MIN_Y = -64, MAX_Y = 320, VIEW = 8;
    private static final BlockData AIR = Material.AIR.createBlockData(), VOID = Material.VOID_AIR.createBlockData(),
            STONE = Material.STONE.createBlockData(), GRASS = Material.GRASS_BLOCK.createBlockData(),
            BEDROCK = Material.BEDROCK.createBlockData();

    private final String name;
    private final ChunkGenerator generator;
    private final File folder;
    private final Map<Long, Map<Integer, BlockData>> chunks = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private Location spawn;
    private long fullTime;

    public World(String name, ChunkGenerator generator) { this(new WorldCreator(name).generator(generator)); }

    public World(WorldCreator c) {
        name = c.name();
        generator = c.generator();
        folder = new File(Bukkit.getWorldContainer(), name);
        spawn = new Location(this, 0.5, generator == null ? 65 : 64, 0.5);
        load();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) loadChunk((spawn.getBlockX() >> 4) + x, (spawn.getBlockZ() >> 4) + z);
    }

    public String getName() { return name; }
    public int getMinHeight() { return MIN_Y; }
    public int getMaxHeight() { return MAX_Y; }
    public File getWorldFolder() { return folder; }

    // ---- blocks and chunks ----

    private static long key(int cx, int cz) { return (long) cx << 32 | (cz & 0xFFFFFFFFL); }
    private static int local(int x, int y, int z) { return (y - MIN_Y) << 8 | (z & 15) << 4 | (x & 15); }

    private BlockData terrain(int y) {
        if (y < MIN_Y || y >= MAX_Y) return VOID;
        if (generator != null) return AIR;
        return y == MIN_Y ? BEDROCK : y < 64 ? STONE : y == 64 ? GRASS : AIR;
    }

    /** Stand-in: the stored block at a position (shared; callers must not change it). */
    public BlockData blockDataAt(int x, int y, int z) {
        if (y < MIN_Y || y >= MAX_Y) return VOID;
        loadChunk(x >> 4, z >> 4);
        BlockData d = chunks.getOrDefault(key(x >> 4, z >> 4), Map.of()).get(local(x, y, z));
        return d != null ? d : terrain(y);
    }

    /** Stand-in: stores a block (the caller hands over its own copy). */
    public void setBlockDataAt(int x, int y, int z, BlockData d) {
        if (y < MIN_Y || y >= MAX_Y) return;
        loadChunk(x >> 4, z >> 4);
        Map<Integer, BlockData> c = chunks.computeIfAbsent(key(x >> 4, z >> 4), k -> new HashMap<>());
        if (d.equals(terrain(y))) c.remove(local(x, y, z)); else c.put(local(x, y, z), d);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    /**
     * One biome covers the whole world here, chosen only by whether the world has a generator;
     * Paper reads the biome stored at the position.
     */
    public Biome getBiome(int x, int y, int z) { return generator == null ? Biome.PLAINS : Biome.THE_VOID; }

    /** Loads a chunk; its blocks are the terrain and what was set. */
    public void loadChunk(int cx, int cz) { loaded.add(key(cx, cz)); }

    /** Loaded when used before, held by a ticket, or within 8 chunks of a player in this world. */
    public boolean isChunkLoaded(int cx, int cz) {
        if (loaded.contains(key(cx, cz))) return true;
        for (Player p : getPlayers()) {
            if (Math.abs((p.getLocation().getBlockX() >> 4) - cx) <= VIEW && Math.abs((p.getLocation().getBlockZ() >> 4) - cz) <= VIEW) {
                loadChunk(cx, cz);
                return true;
            }
        }
        return false;
    }

    public Chunk getChunkAt(int cx, int cz) { loadChunk(cx, cz); return new Chunk(this, cx, cz); }
    /**
     * The future is already complete when returned and gen is ignored; Paper may load or generate
     * the chunk in the background and complete the future later.
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int cx, int cz, boolean gen) { return CompletableFuture.completedFuture(getChunkAt(cx, cz)); }

    boolean ticket(int cx, int cz, Plugin plugin, boolean add) {
        if (!add) {
            Set<Plugin> s = tickets.get(key(cx, cz));
            return s != null && s.remove(plugin);
        }
        loadChunk(cx, cz);
        return tickets.computeIfAbsent(key(cx, cz), k -> new HashSet<>()).add(plugin);
    }

    ChunkSnapshot snapshot(int cx, int cz) {
        loadChunk(cx, cz);
        BlockData[] all = new BlockData[(MAX_Y - MIN_Y) << 8];
        Map<Integer, BlockData> c = chunks.getOrDefault(key(cx, cz), Map.of());
        for (int i = 0; i < all.length; i++) {
            BlockData d = c.get(i);
            all[i] = d != null ? d : terrain((i >> 8) + MIN_Y);
        }
        return new ChunkSnapshot(name, cx, cz, MIN_Y, all);
    }

    // ---- entities ----

    /** Players in this world, then the other entities. */
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(getPlayers());
        out.addAll(entities);
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    /**
     * This tests each entity's location point against the half-sizes, not its bounding box as
     * Paper does, so a large entity whose centre lies just outside the box is missed.
     */
    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy && Math.abs(l.getZ() - at.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    public Entity spawnEntity(Location at, EntityType type) { return spawn(at, type.getEntityClass(), type, null); }

    public <T extends Entity> T spawn(Location at, Class<T> clazz) { return spawn(at, clazz, null); }

    /** Paper: the function styles the entity before it is added to the world. */
    public <T extends Entity> T spawn(Location at, Class<T> clazz, Consumer<? super T> function) {
        return spawn(at, clazz, EntityType.of(clazz), function);
    }

    private <T extends Entity> T spawn(Location at, Class<T> clazz, EntityType type, Consumer<? super T> function) {
        Location l = at.clone();
        l.setWorld(this);
        T e = clazz.cast(type.create(l));
        if (function != null) function.accept(e);
        if (e instanceof LivingEntity le) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent(le, CreatureSpawnEvent.SpawnReason.CUSTOM);
            Bukkit.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) { e.remove(); return e; }
        }
        entities.add(e);
        return e;
    }

    public Item dropItem(Location at, ItemStack item) {
        Item i = spawn(at, Item.class);
        i.setItemStack(item);
        return i;
    }
    /**
     * There is no random offset here, unlike Bukkit, which scatters the drop a little around the
     * location.
     */
    public Item dropItemNaturally(Location at, ItemStack item) { return dropItem(at, item); }

    /** Stand-in: called by Entity.remove(). */
    public void removeEntity(Entity e) { entities.remove(e); }

    // ---- effects: nothing happens ----

    public void spawnParticle(Particle p, Location at, int count, double dx, double dy, double dz, double extra) { }
    public <T> void spawnParticle(Particle p, Location at, int count, double dx, double dy, double dz, double extra, T data) { }
    public void playSound(Location at, Sound s, float volume, float pitch) { }

    // ---- rules, time, weather, spawn ----

    public <T> boolean setGameRule(GameRule<T> rule, T value) { rules.put(rule, value); return true; }
    public <T> T getGameRuleValue(GameRule<T> rule) { return rule.getType().cast(rules.getOrDefault(rule, rule.defaultValue())); }

    public long getTime() { return fullTime % 24000; }
    public void setTime(long t) { long m = (t - fullTime) % 24000; fullTime += m < 0 ? m + 24000 : m; }
    /**
     * This is ignored, so the weather never changes, unlike Paper, where it starts or stops a
     * storm.
     */
    public void setStorm(boolean b) { }

    public Location getSpawnLocation() { return spawn.clone(); }

    /** Stand-in: one server tick (the day passes when the rule lets it). */
    public void tick() { if (getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)) fullTime++; }

    // ---- saving: changed blocks to <folder>/blocks.txt, level.dat marks the world as saved ----

    /** Stand-in: writes the world's changed blocks and time; the server calls it on stop. */
    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("time " + fullTime + " " + spawn.getX() + " " + spawn.getY() + " " + spawn.getZ());
        chunks.forEach((k, c) -> c.forEach((i, d) -> {
            int cx = (int) (k >> 32), cz = (int) (long) k;
            lines.add(((cx << 4) + (i & 15)) + " " + ((i >> 8) + MIN_Y) + " " + ((cz << 4) + (i >> 4 & 15)) + " " + d.getAsString());
        }));
        try {
            Files.createDirectories(folder.toPath());
            Files.write(new File(folder, "blocks.txt").toPath(), lines);
            Files.writeString(new File(folder, "level.dat").toPath(), "stand-in world " + name + "\n");
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't save world " + name, e);
        }
    }

    private void load() {
        File f = new File(folder, "blocks.txt");
        if (!f.isFile()) return;
        try {
            for (String line : Files.readAllLines(f.toPath())) {
                String[] p = line.split(" ", 4);
                if (p[0].equals("time")) {
                    String[] t = line.split(" ");
                    fullTime = Long.parseLong(t[1]);
                    spawn = new Location(this, Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[4]));
                    continue;
                }
                int x = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]), z = Integer.parseInt(p[2]);
                chunks.computeIfAbsent(key(x >> 4, z >> 4), k -> new HashMap<>()).put(local(x, y, z), BlockData.parse(p[3]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read world " + name, e);
        }
    }

    @Override public String toString() { return "World{" + name + "}"; }
}
