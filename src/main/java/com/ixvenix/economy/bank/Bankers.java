/*
 * Lets players open the bank menu by right-clicking tagged villager bankers or marked vault
 * blocks, and shields both from damage and breaking. Vault positions are stored as "world;x;y;z"
 * strings in a set that load() fills from a YAML file and save() rewrites after every change; a
 * separately supplied predicate can also count blocks as vaults without storing them. Bankers are
 * recognised only by a byte flag in their persistent data under the plugin's key. buildRoom uses
 * the nested Room helper to lay out a vault room relative to the player's facing, then marks its
 * vault and spawns a banker, and nearBank checks for either kind of bank spot around a player.
 */
package com.ixvenix.economy.bank;

import com.ixvenix.economy.BotchedEconomyPlugin;
import com.ixvenix.economy.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * The things you stand next to to use the bank: bankers (immovable villagers) and any block marked
 * as a vault.
 */
public final class Bankers implements Listener {

    private final BotchedEconomyPlugin plugin;
    private final BankMenu menu;
    /**
     * Persistent-data key whose presence marks an entity as a banker.
     */
    private final NamespacedKey key;
    private final File file;
    /**
     * Holds id(b) strings only, so entries match exact block positions in a world with that exact
     * name.
     */
    private final Set<String> vaultBlocks = new HashSet<>();

    public Bankers(BotchedEconomyPlugin plugin, BankMenu menu) {
        this.plugin = plugin;
        this.menu = menu;
        this.key = new NamespacedKey(plugin, "banker");
        this.file = new File(plugin.getDataFolder(), "data/bank-spots.yml");
    }

    public void load() {
        vaultBlocks.clear();
        // Clearing first means a reload also drops entries no longer on disk; a missing file
        // leaves the set empty.
        if (file.exists()) vaultBlocks.addAll(YamlConfiguration.loadConfiguration(file).getStringList("vault-blocks"));
    }

    private void save() {
        YamlConfiguration y = new YamlConfiguration();
        // Copied into a list for YAML; entry order follows HashSet iteration and is not stable.
        y.set("vault-blocks", new java.util.ArrayList<>(vaultBlocks));
        try {
            // Creates the data folder on the first save; an IO failure is only logged, so the
            // in-memory set keeps the change until restart.
            file.getParentFile().mkdirs();
            y.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save data/bank-spots.yml: " + e.getMessage());
        }
    }

    private static String id(Block b) {
        // Example: the block at 10, 64, -3 in world "world" becomes "world;10;64;-3".
        return b.getWorld().getName() + ";" + b.getX() + ";" + b.getY() + ";" + b.getZ();
    }

    /**
     * Default matches no block; replaced through setSiteVaults.
     */
    private java.util.function.Predicate<Block> siteVaults = b -> false;

    public void setSiteVaults(java.util.function.Predicate<Block> test) {
        // A null test resets to matching nothing, so isVaultBlock never calls a null predicate.
        this.siteVaults = test == null ? b -> false : test;
    }

    public boolean isVaultBlock(Block b) {
        // Blocks accepted by the predicate count as vaults without an entry in the saved set, so
        // they are neither saved nor counted by vaultBlockCount.
        if (b != null && siteVaults.test(b)) return true;
        return b != null && vaultBlocks.contains(id(b));
    }

    public int vaultBlockCount() {
        return vaultBlocks.size();
    }

    /**
     * Returns true when the block is now marked and false when it was unmarked; the file is
     * rewritten either way.
     */
    public boolean toggleVaultBlock(Block b) {
        boolean added;
        String id = id(b);
        if (vaultBlocks.remove(id)) added = false;
        else {
            vaultBlocks.add(id);
            added = true;
        }
        save();
        return added;
    }

    public boolean isBanker(Entity e) {
        // Only the presence of the key with the BYTE type is tested; the stored value is ignored.
        return e != null && e.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    /** Spawns an immovable, invulnerable, tagged banker. */
    public Entity spawnBanker(Location at) {
        // The cast relies on spawnEntity returning a Villager for EntityType.VILLAGER.
        Villager v = (Villager) at.getWorld().spawnEntity(at, EntityType.VILLAGER);
        // With AI off the villager stays where placed; damage is also cancelled in onDamage.
        v.setAI(false);
        v.setInvulnerable(true);
        v.setSilent(true);
        v.setPersistent(true);
        v.setRemoveWhenFarAway(false);
        v.setCollidable(false);
        v.setProfession(Villager.Profession.LIBRARIAN);
        v.setVillagerType(Villager.Type.PLAINS);
        v.setVillagerLevel(5);
        // The display name comes from config path bank.banker-name, passed through Text.mini, with
        // the given default when unset.
        v.customName(Text.mini(plugin.getConfig().getString("bank.banker-name", "<gold><bold>Banker")));
        v.setCustomNameVisible(true);
        // This tag is what isBanker checks; without it the villager is treated as ordinary.
        v.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        return v;
    }

    public int removeNear(Location at, double radius) {
        int n = 0;
        // radius is used as a half-extent on each axis, so the search is a cube, and only tagged
        // bankers are removed, not name-matched NPCs.
        for (Entity e : at.getWorld().getNearbyEntities(at, radius, radius, radius)) {
            if (isBanker(e)) {
                e.remove();
                n++;
            }
        }
        return n;
    }

    /** Open throttle keyed by the server tick of each player's last open. */
    private final java.util.Map<java.util.UUID, Integer> lastOpen = new java.util.concurrent.ConcurrentHashMap<>();

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityClick(PlayerInteractEntityEvent e) {
        if (!isBanker(e.getRightClicked())) return;
        // Cancelled before the hand check, so the off-hand event is also stopped from reaching the
        // villager's own interaction.
        e.setCancelled(true);
        // Only the main hand opens the menu, so one press is one open.
        if (e.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        int now = org.bukkit.Bukkit.getCurrentTick();
        Integer last = lastOpen.get(p.getUniqueId());
        // Example: last 100 and now 103 gives 3, which is under 5, so it is ignored; now 105
        // opens. A negative difference is never throttled.
        if (last != null && now - last >= 0 && now - last < 5) return; // within 5 ticks
        lastOpen.put(p.getUniqueId(), now);
        openFor(p);
    }

    @EventHandler
    public void onQuit(org.bukkit.event.player.PlayerQuitEvent e) {
        lastOpen.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Every damage cause is cancelled for tagged bankers.
        if (isBanker(e.getEntity())) e.setCancelled(true);
    }

    /**
     * Not marked ignoreCancelled, so clicks already cancelled by another handler still open the
     * bank.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockClick(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Ignore the offhand firing off the same clickedBlock as a ghost double-open.
        if (e.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        // getClickedBlock may be null; isVaultBlock returns false for null.
        if (!isVaultBlock(e.getClickedBlock())) return;
        // Cancelling stops the block's own interaction, such as opening a container.
        e.setCancelled(true);
        openFor(e.getPlayer());
    }

    /** Only a bank admin, sneaking, un-marks a vault block. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (!isVaultBlock(e.getBlock())) return;
        // Un-marking needs both the admin permission and sneaking; every other break of a vault
        // block is cancelled.
        if (e.getPlayer().hasPermission("botchedeconomy.bank.admin") && e.getPlayer().isSneaking()) {
            vaultBlocks.remove(id(e.getBlock()));
            save();
            e.getPlayer().sendMessage(Text.mini("<gray>Bank vault removed."));
        } else {
            e.setCancelled(true);
            if (e.getPlayer().hasPermission("botchedeconomy.bank.admin"))
                e.getPlayer().sendMessage(Text.mini("<gray>That's a bank vault. Sneak while breaking it to remove it."));
        }
    }

    public void openFor(Player p) {
        // Checks run in order: bank enabled, then permission, and only then the particles and
        // menu.
        if (!plugin.bank().enabled()) {
            p.sendMessage(Text.mini("<gray>The bank is closed on this server."));
            return;
        }
        if (!p.hasPermission("botchedeconomy.bank")) {
            p.sendMessage(Text.mini("<red>You can't use the bank."));
            return;
        }
        p.getWorld().spawnParticle(org.bukkit.Particle.WAX_OFF,
                p.getLocation().add(0, 1.2, 0), 8, 0.3, 0.3, 0.3, 0);
        menu.open(p);
    }

    /**
     * Builds a vault room in front of the admin: deepslate walls, floor and ceiling, a gold ceiling
     * strip with hanging lanterns, barred gold hoards and barrels on the back wall, a counter, and
     * the vault block at the back. Geometry is laid out in the facing frame (+z = deep into the room
     * away from the door). Marks the vault block and respawns a banker.
     */
    public void buildRoom(Player p) {
        BlockFace facing = p.getFacing();
        // Any facing other than the four cardinal directions falls back to NORTH, since Room and
        // rot handle only those four.
        if (facing != BlockFace.NORTH && facing != BlockFace.SOUTH
                && facing != BlockFace.EAST && facing != BlockFace.WEST) facing = BlockFace.NORTH;
        // Build in front of the admin: forward is facing, x runs to the admin's right.
        Location base = p.getLocation().getBlock().getLocation();
        org.bukkit.World w = base.getWorld();
        // base is the player's own block; the room begins one step forward at z=1, so the player
        // stands just outside the doorway.
        Room r = new Room(w, base, facing);

        // Clear the volume so the admin can't get buried.
        for (int x = -4; x <= 4; x++)
            for (int y = 0; y <= 5; y++)
                for (int z = 1; z <= 8; z++) r.set(x, y, z, Material.AIR);

        // Floor: a polished blackstone runner through the front half, deepslate tiles with a polished border elsewhere.
        for (int x = -4; x <= 4; x++)
            for (int z = 1; z <= 8; z++) {
                // Example: x=1, z=3 gives the blackstone runner; x=4, z=6 the polished border;
                // x=2, z=6 deepslate tiles.
                Material mat = ((x == 0 || Math.abs(x) == 1) && z <= 4)
                        ? Material.POLISHED_BLACKSTONE
                        : ((z == 1 || z == 8 || Math.abs(x) == 4) ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE_TILES);
                r.set(x, -1, z, mat);
            }
        // Gilded blackstone accents.
        r.set(-2, -1, 2, Material.GILDED_BLACKSTONE);
        r.set(2, -1, 2, Material.GILDED_BLACKSTONE);

        // Walls 5 high on all four sides, with a three-wide doorway in the front wall (z=1).
        for (int y = 0; y <= 4; y++) {
            // Side walls sit at x=±4 and the back wall at z=8; the front wall at z=1 skips x
            // -1..1, and the bottom course is polished deepslate.
            for (int z = 1; z <= 8; z++) {
                r.set(-4, y, z, y == 0 ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE_BRICKS);
                r.set(4, y, z, y == 0 ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE_BRICKS);
            }
            for (int x = -4; x <= 4; x++) {
                r.set(x, y, 8, y == 0 ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE_BRICKS);
                if (Math.abs(x) >= 2) r.set(x, y, 1, y == 0 ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE_BRICKS);
            }
        }
        // Lintel over the doorway.
        for (int x = -1; x <= 1; x++) { r.set(x, 3, 1, Material.CHISELED_DEEPSLATE); r.set(x, 4, 1, Material.DEEPSLATE_BRICKS); }

        // Lanterns on wall posts flanking the doorway outside (x=±2, z=0).
        for (int x : new int[]{-2, 2}) {
            r.set(x, 1, 0, Material.LANTERN);
            // The wall block at y=0 is the post the lantern above it stands on.
            r.set(x, 0, 0, Material.POLISHED_DEEPSLATE_WALL);
        }
        // Ceiling: deepslate tiles with a polished border, and a gold strip down the middle.
        for (int x = -4; x <= 4; x++)
            for (int z = 1; z <= 8; z++)
                r.set(x, 5, z, (Math.abs(x) == 4 || z == 1 || z == 8)
                        ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE_TILES);
        // The gold strip runs z 2..7, staying inside the polished border at z=1 and z=8.
        for (int z = 2; z <= 7; z++) r.set(0, 5, z, Material.GOLD_BLOCK);
        // Each lantern hangs at y=4 with a chain at y=5, replacing that ceiling block.
        r.hang(-2, 4, 3); r.hang(2, 4, 3); r.hang(0, 4, 6); // three hanging lanterns

        // Hoards on the back wall (z=7): raw gold, gold blocks and barrels, behind iron bars at z=6.
        for (int x = -3; x <= 3; x++) {
            if (x == 0) continue;
            for (int y = 0; y <= 3; y++) {
                // Java's remainder keeps the sign, so for negative sums only 0 and 1 pick gold;
                // example: x=-3, y=0 gives raw gold, x=-2, y=0 gives -2 and so a barrel, x=1, y=0
                // gives a gold block.
                Material stash = ((x + y) % 3 == 0) ? Material.RAW_GOLD_BLOCK
                        : ((x + y) % 3 == 1) ? Material.GOLD_BLOCK : Material.BARREL;
                r.set(x, y, 7, stash);
            }
            // Bars stand in front of each hoard column; x=0 is skipped, so the vault column is
            // left reachable.
            r.set(x, 0, 6, Material.IRON_BARS); r.set(x, 1, 6, Material.IRON_BARS); r.set(x, 2, 6, Material.IRON_BARS); r.set(x, 3, 6, Material.IRON_BARS);
        }

        // Back-wall centre column: the vault block on a chiseled base, capped with chiseled deepslate and gold.
        r.set(0, 0, 7, Material.CHISELED_POLISHED_BLACKSTONE);          // base
        Block vault = r.block(0, 1, 7);
        // Looked up by name; an ender chest is used when the server has no material by that name.
        Material vaultType = Material.matchMaterial("VAULT");
        vault.setType(vaultType != null ? vaultType : Material.ENDER_CHEST, false);
        // face changes nothing unless the block is Directional and supports that face.
        r.face(vault, facing.getOppositeFace());                        // gaze toward the entry
        r.set(0, 2, 7, Material.CHISELED_DEEPSLATE);                    // above the vault
        r.set(0, 3, 7, Material.GOLD_BLOCK);                            // top
        // Counter at z=4: blackstone brick base topped with dark oak slabs, open in the middle.
        for (int x = -3; x <= 3; x++) {
            if (x == 0) continue;
            Block b = r.block(x, 0, 4);
            // The counter spans x -3..-1 and 1..3, leaving x=0 for the gate.
            b.setType(Material.POLISHED_BLACKSTONE_BRICKS, false);
            Block top = r.block(x, 1, 4);
            top.setType(Material.DARK_OAK_SLAB, false);
            // The slab is forced to its bottom half after placement.
            if (top.getBlockData() instanceof org.bukkit.block.data.type.Slab s) { s.setType(org.bukkit.block.data.type.Slab.Type.BOTTOM); top.setBlockData(s, false); }
        }

        // Fence gate in the counter's gap, and candles on its ends.
        r.set(0, 0, 4, Material.DARK_OAK_FENCE_GATE);
        r.face(r.block(0, 0, 4), forward(facing));                      // facing into the room
        r.set(-3, 2, 4, Material.CANDLE); r.set(3, 2, 4, Material.CANDLE);
        // Yellow banners on the side walls near the entrance.
        r.set(-4, 2, 3, Material.DEEPSLATE_BRICKS); // anchor
        // rot turns directions written for a north-facing room, so EAST here is the room's
        // right-hand side.
        r.set(-3, 3, 2, Material.YELLOW_WALL_BANNER); r.face(r.block(-3, 3, 2), r.rot(BlockFace.EAST));
        r.set(3, 3, 2, Material.YELLOW_WALL_BANNER); r.face(r.block(3, 3, 2), r.rot(BlockFace.WEST));

        // Dark oak stairs in the front corners, turned toward the side walls.
        for (int x : new int[]{-3, 3}) {
            Block s = r.block(x, 0, 2);
            s.setType(Material.DARK_OAK_STAIRS, false);
            if (s.getBlockData() instanceof org.bukkit.block.data.type.Stairs st) {
                // Stairs at x<0 get WEST and at x>0 get EAST in the north frame, each rotated into
                // the room's frame.
                st.setFacing(r.rot(x < 0 ? BlockFace.WEST : BlockFace.EAST));
                s.setBlockData(st, false);
            }
        }

        // Mark the vault and respawn the banker behind the counter.
        if (!isVaultBlock(vault)) toggleVaultBlock(vault);
        // Behind the counter at x=-1, z=5, centred on the block by the 0.5 offsets.
        Location bankerSpot = r.block(-1, 0, 5).getLocation().add(0.5, 0, 0.5);
        bankerSpot.setYaw(yaw(facing.getOppositeFace())); // square up to the approaching player
        // Clearing nearby bankers first keeps repeated builds from stacking them.
        removeNear(bankerSpot, 2);
        spawnBanker(bankerSpot);
        // Wax particles over the vault, then the vault shutter sound.
        Location vaultFx = vault.getLocation().add(0.5, 1.2, 0.5);
        w.spawnParticle(org.bukkit.Particle.WAX_ON, vaultFx, 30, 0.6, 0.6, 0.6, 0);
        // The sound is played by its string key five ticks later, only to the building player.
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () ->
                p.playSound(vaultFx, "block.vault.open_shutter", 1f, 1f), 5L);
    }

    /** The direction pointing into the room. */
    private static BlockFace forward(BlockFace f) { return f; }

    /**
     * Minecraft yaw: 0 faces south, 90 west, 180 north and -90 east; any other face also gets -90.
     */
    private static float yaw(BlockFace f) {
        return switch (f) {
            case SOUTH -> 0f;
            case WEST -> 90f;
            case NORTH -> 180f;
            default -> -90f; // EAST
        };
    }

    /**
     * A small frame-local builder: "forward" is the way the room opens (the direction the admin was
     * facing), "right" is its right hand. This makes the room come out the same whichever way the
     * admin looked when they built it.
     */
    private static final class Room {
        final org.bukkit.World w;
        final Location base;
        final BlockFace forward;

        Room(org.bukkit.World w, Location base, BlockFace forward) {
            this.w = w;
            this.base = base;
            this.forward = forward;
        }

        /** z steps into the room, x steps to the admin's right. */
        Block block(int x, int y, int z) {
            // Example: facing EAST gives fx=1, fz=0, so right is rx=0, rz=1 (south) and block(1,
            // 0, 2) lies two east and one south of base.
            int fx = forward.getModX(), fz = forward.getModZ(); // forward unit x/z
            // right = 90° clockwise from forward on the XZ plane
            int rx = -fz, rz = fx;
            return w.getBlockAt(
                    base.getBlockX() + fx * z + rx * x,
                    base.getBlockY() + y,
                    base.getBlockZ() + fz * z + rz * x);
        }

        void set(int x, int y, int z, Material m) {
            block(x, y, z).setType(m, false);
        }

        /** The server's chain block, looked up by name; iron bars if there is none. */
        private static final Material CHAIN = chain();

        private static Material chain() {
            // Names are tried in order; the first that matches a block material wins.
            for (String n : new String[]{"iron_chain", "chain"}) {
                Material m = Material.matchMaterial(n);
                if (m != null && m.isBlock()) return m;
            }
            return Material.IRON_BARS;
        }

        /** A hung lantern at (x, y, z) with a chain above it. */
        void hang(int x, int y, int z) {
            Block b = block(x, y, z);
            b.setType(Material.LANTERN, false);
            org.bukkit.block.data.BlockData d = b.getBlockData();
            // Hanging is set only when the placed block data supports it.
            if (d instanceof org.bukkit.block.data.type.Lantern l) {
                l.setHanging(true);
                b.setBlockData(l, false);
            }
            block(x, y + 1, z).setType(CHAIN, false);
        }

        /** Rotates a direction given for a north-facing room into this room's orientation. */
        BlockFace rot(BlockFace local) {
            // Example: forward EAST is index 1 and local EAST is 1, giving index 2, SOUTH; a
            // non-cardinal direction is returned unchanged.
            java.util.List<BlockFace> order = java.util.List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
            int turn = order.indexOf(forward);
            int i = order.indexOf(local);
            if (i < 0 || turn < 0) return local;
            return order.get((i + turn) % 4);
        }

        /** Sets a block's facing (orientable blocks only), leaving other types untouched. */
        void face(Block b, BlockFace f) {
            org.bukkit.block.data.BlockData d = b.getBlockData();
            // The facing is set only if the block allows that face, so unsupported directions are
            // skipped without error.
            if (d instanceof org.bukkit.block.data.Directional dir && dir.getFaces().contains(f)) {
                dir.setFacing(f);
                b.setBlockData(dir, false);
            }
        }
    }

    /** True when a banker or a vault block is near the player. */
    public boolean nearBank(Player p, double radius) {
        // Matches tagged bankers and any living entity named like a banker within a box of
        // half-size radius.
        for (Entity e : p.getNearbyEntities(radius, radius, radius))
            if (isBanker(e) || isNpcBanker(e)) return true;
        Location l = p.getLocation();
        // Example: radius 3.5 gives r=4, scanning 9 by 5 by 9 blocks; the vertical range is always
        // ±2 whatever the radius.
        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++) for (int y = -2; y <= 2; y++) for (int z = -r; z <= r; z++)
            if (isVaultBlock(l.getBlock().getRelative(x, y, z))) return true;
        return false;
    }

    /** Any living entity whose custom name contains "banker" counts as a banker too. */
    private static boolean isNpcBanker(Entity e) {
        // The name is compared as plain text, ignoring case, so formatting and colours do not
        // matter.
        if (!(e instanceof org.bukkit.entity.LivingEntity) || e.customName() == null) return false;
        String name = net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                .serialize(e.customName());
        return name.toLowerCase(java.util.Locale.ROOT).contains("banker");
    }
}
