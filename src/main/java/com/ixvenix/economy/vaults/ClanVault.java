/*
 * One clan's vault: the Container pages plus the clan's id, tag and name, its last owner, the
 * disband time, per-rank access and daily take limits, per-page rank locks, today's take counts
 * and a history log, all kept in vaults/clanvaults/<id>.yml. The file must carry id, because the
 * module loads vaults by the id inside each file. Ranks without a stored setting may deposit and
 * take without a daily limit; the Owner always may. Take counts belong to one calendar day and are
 * cleared on the first lookup after midnight.
 */
package com.ixvenix.economy.vaults;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A clan's shared, paged vault with rank rights and a history. Pages are unlocked in order, the
 * first one free; {@code bought} is the number of unlocked pages.
 */
final class ClanVault extends Container {

    /** Oldest log lines are dropped past this many. */
    private static final int LOG_MAX = 200;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("MM-dd HH:mm");

    final String id;
    String tag, name;
    /** The clan's owner when last seen; null until known. */
    UUID lastOwner;
    /** When the clan was found disbanded, 0 while it exists. */
    long disbandedAt;
    final Map<VRank, Access> access = new EnumMap<>(VRank.class);
    /** Items a rank may take per day: -1 no limit, 0 none. */
    final Map<VRank, Integer> takeLimit = new EnumMap<>(VRank.class);
    /** Lowest rank that may open a page; pages without an entry are open to every rank. */
    final Map<Integer, VRank> pageRank = new TreeMap<>();
    /** Items each player took on takenDay. */
    private final Map<UUID, Integer> takenToday = new HashMap<>();
    private String takenDay = "";
    /** History lines with & colours, oldest first. */
    final List<String> log = new ArrayList<>();

    ClanVault(VaultsModule plugin, String id) {
        super(plugin);
        this.id = id;
        this.tag = id;
        this.name = id;
    }

    /** Loads everything snapshot writes; unknown ranks or levels in the file are skipped. */
    void read(YamlConfiguration y) {
        bought = Math.max(0, y.getInt("bought", 0));
        stack = Math.max(1, y.getInt("stack", 1));
        tag = y.getString("tag", id);
        name = y.getString("name", tag);
        String owner = y.getString("last-owner");
        lastOwner = owner == null ? null : UUID.fromString(owner);
        disbandedAt = y.getLong("disbanded-at", 0);
        ConfigurationSection s = y.getConfigurationSection("access");
        if (s != null) for (String k : s.getKeys(false)) {
            VRank r = VRank.parse(k);
            for (Access a : Access.values())
                if (r != null && a.name().equalsIgnoreCase(s.getString(k))) access.put(r, a);
        }
        s = y.getConfigurationSection("take-limit");
        if (s != null) for (String k : s.getKeys(false))
            if (VRank.parse(k) != null) takeLimit.put(VRank.parse(k), s.getInt(k));
        s = y.getConfigurationSection("page-rank");
        if (s != null) for (String k : s.getKeys(false)) {
            VRank r = VRank.parse(s.getString(k));
            if (r != null) try { pageRank.put(Integer.parseInt(k), r); } catch (NumberFormatException ignored) {}
        }
        takenDay = y.getString("taken-day", "");
        s = y.getConfigurationSection("taken");
        if (s != null) for (String k : s.getKeys(false))
            try { takenToday.put(UUID.fromString(k), s.getInt(k)); } catch (IllegalArgumentException ignored) {}
        log.addAll(y.getStringList("log"));
        readPages(y.getConfigurationSection("pages"));
    }

    /** Adds a time-stamped history line. */
    void log(String line) {
        log.add("&8" + LocalDateTime.now().format(STAMP) + " &7" + line);
        while (log.size() > LOG_MAX) log.remove(0);
    }

    Access accessOf(VRank r) {
        return r == VRank.OWNER ? Access.TAKE : access.getOrDefault(r, Access.TAKE);
    }

    int limitOf(VRank r) {
        return r == VRank.OWNER ? -1 : takeLimit.getOrDefault(r, -1);
    }

    /** The rank a page is locked to, or null when it isn't locked. */
    VRank pageRank(int page) {
        return pageRank.get(page);
    }

    /** Pages that can be shown: the unlocked ones and any page still holding items. */
    int viewPages() {
        return Math.max(unlocked(), highestUsed() + 1);
    }

    /** Items the player took today. */
    int taken(UUID player) {
        today();
        return takenToday.getOrDefault(player, 0);
    }

    void addTaken(UUID player, int n) {
        today();
        takenToday.merge(player, n, Integer::sum);
    }

    /** Starts a fresh count when the date changed since the last take. */
    private void today() {
        String now = LocalDate.now().toString();
        if (!now.equals(takenDay)) {
            takenToday.clear();
            takenDay = now;
        }
    }

    @Override
    File file() {
        return new File(plugin.getDataFolder(), "clanvaults/" + id + ".yml");
    }

    @Override
    String title(int page) {
        return "Clan Vault [" + tag + "]";
    }

    @Override
    int maxPages() {
        return plugin.vaultMax();
    }

    @Override
    int unlocked() {
        return Math.min(maxPages(), Math.max(1, bought));
    }

    @Override
    int stackSize() {
        return stack;
    }

    /**
     * Filler, then the log button (left: history, right: settings), the stack button, back, next
     * and close, like the backpack's row.
     */
    @Override
    void drawNav(int page, Inventory inv) {
        for (int s = Gui.STORAGE; s < Gui.SIZE; s++) inv.setItem(s, Gui.filler(inv));
        inv.setItem(Gui.EXTRA, Gui.button(Material.PAPER, "log", "&6Vault log",
                "&eLeft-click &7to see the history", "&eRight-click &7for the settings"));
        ItemStack stack = plugin.stackButton(this);
        if (stack != null) inv.setItem(Gui.STACK_CLAN, stack);
        if (page > 0) inv.setItem(Gui.BACK, Gui.button(Material.ARROW, "back", "&ePrevious page", "&7Page " + page));
        if (page + 1 < unlocked())
            inv.setItem(Gui.NEXT, Gui.button(Material.ARROW, "next", "&eNext page", "&7Page " + (page + 2)));
        else if (page + 1 < maxPages())
            inv.setItem(Gui.NEXT, Gui.button(Material.ARROW, "next", "&ePage " + (page + 2) + " &7(locked)",
                    plugin.vaultPriceLine(page + 1)));
        inv.setItem(Gui.CLOSE, Gui.button(Material.BARRIER, "close", "&cClose"));
    }

    @Override
    void writeExtra(YamlConfiguration yml) {
        yml.set("id", id);
        yml.set("tag", tag);
        yml.set("name", name);
        yml.set("last-owner", lastOwner == null ? null : lastOwner.toString());
        yml.set("disbanded-at", disbandedAt);
        for (Map.Entry<VRank, Access> e : access.entrySet()) yml.set("access." + e.getKey().name(), e.getValue().name());
        for (Map.Entry<VRank, Integer> e : takeLimit.entrySet()) yml.set("take-limit." + e.getKey().name(), e.getValue());
        for (Map.Entry<Integer, VRank> e : pageRank.entrySet()) yml.set("page-rank." + e.getKey(), e.getValue().name());
        yml.set("taken-day", takenDay);
        for (Map.Entry<UUID, Integer> e : takenToday.entrySet()) yml.set("taken." + e.getKey(), e.getValue());
        yml.set("log", log);
    }
}
