/*
 * Handles the /crates command and its tab completion. The first argument, lowercased, picks a
 * subcommand. Most subcommands check the botchedcrates.admin permission through admin and then
 * pass the work to the plugin's shared objects: the opener for previews and openings, the stash
 * for claims and offline keys, keys for building key items, and spots for stands. Crate and tier
 * ids are looked up by opener.crates or crates.get before anything is done with them. Every path
 * answers with a prefixed message.
 */
package com.ixvenix.crates;

import com.ixvenix.crates.gui.CratesMenu;
import com.ixvenix.crates.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** The /crates command: opening, keys, placing stands, and the admin tools. */
public final class CrateCommand implements TabExecutor {

    private final BotchedCrates plugin;

    public CrateCommand(BotchedCrates plugin) {
        this.plugin = plugin;
    }

    private boolean admin(CommandSender s) {
        return s.hasPermission("botchedcrates.admin");
    }

    @Override
    public boolean onCommand(CommandSender s, Command command, String label, String[] a) {
        // With no arguments the subcommand is the empty string, which opens the menu for a player
        // and shows help to the console.
        String sub = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "" -> {
                if (s instanceof Player p) {
                    new CratesMenu(plugin, p).open();
                } else help(s);
            }
            case "help" -> help(s);
            case "preview", "prizes" -> {
                if (!(s instanceof Player p)) {
                    plugin.msg(s, "<red>Only players can look inside crates.");
                    return true;
                }
                if (a.length < 2) {
                    plugin.msg(s, "<gray>/crates preview <crate> <dark_gray>(" + String.join(", ", listed()) + ")");
                    return true;
                }
                // The id is lowercased before it is handed to opener.preview, which deals with
                // unknown ids.
                plugin.opener().preview(p, a[1].toLowerCase(Locale.ROOT));
            }
            case "claim" -> {
                if (!(s instanceof Player p)) {
                    plugin.msg(s, "<red>Only players can claim.");
                    return true;
                }
                // claim returns how many things it handed over, and zero gives the nothing-waiting
                // message.
                int n = plugin.stash().claim(p);
                plugin.msg(p, n > 0 ? "<green>Claimed " + n + " thing(s)." : "<gray>Nothing is waiting for you.");
            }
            case "use" -> use(s, a);
            case "give", "key" -> give(s, a);
            case "place" -> place(s, a);
            case "remove" -> remove(s);
            case "list" -> {
                if (!admin(s)) {
                    no(s);
                    return true;
                }
                plugin.msg(s, "<gold>Crates: <white>" + String.join("<gray>, <white>", plugin.crates().ids()));
                for (Spot sp : plugin.spots().all()) {
                    // busy is non-null while a stand is running an opening, and such a stand is
                    // tagged "opening".
                    plugin.msg(s, "<gray>" + sp.id + " <white>" + sp.crate + " <dark_gray>(" + sp.look + ") <gray>at "
                            + sp.world + " " + sp.x + " " + sp.y + " " + sp.z
                            + (sp.busy != null ? " <yellow>opening" : ""));
                }
                if (plugin.spots().all().isEmpty())
                    plugin.msg(s, "<gray>No crate stands yet. Build a hub with BotchedHub or use /crates place.");
            }
            case "upgrade", "full" -> {
                if (!admin(s)) {
                    no(s);
                    return true;
                }
                plugin.msg(s, "<gray>BotchedEconomy+ Lite runs the 4 General crates.");
            }
            case "reload" -> {
                if (!admin(s)) {
                    no(s);
                    return true;
                }
                // The returned list holds config problems, and each one is sent as its own line.
                List<String> p = plugin.reloadAll();
                if (p.isEmpty()) plugin.msg(s, "<green>Reloaded " + plugin.crates().all().size() + " crate(s).");
                else {
                    plugin.msg(s, "<yellow>Reloaded with " + p.size() + " problem(s):");
                    for (String x : p) plugin.msg(s, "<gray>- " + x);
                }
            }
            default -> help(s);
        }
        // The method always returns true, even after help, so the server's own usage text never
        // appears.
        return true;
    }

    /** Tells what the full edition adds. */
    public void upgradeInfo(CommandSender s) {
        plugin.msg(s, "<gradient:#facc15:#c084fc>BotchedEconomy+ Lite</gradient> <gray>runs the 4 General crates. BotchedEconomy+ adds:");
        plugin.msg(s, "<gray>- <white>32 skill crates <gray>(Mining, Woodcutting, Farming, Fishing, Combat, Cooking, Enchanting, Butchering)");
        plugin.msg(s, "<gray>- <white>Beach and Nether Lava crate looks <gray>to match every BotchedHub hub");
        plugin.msg(s, "<gray>- <white>Quick open <gray>(sneak + right-click opens up to 10 keys at once)");
        plugin.msg(s, "<gray>- <white>Vote keys <gray>with NuVotifier, and keys opened anywhere with /crates use");
        plugin.msg(s, "<gray>Your keys, stands and General crate prizes carry over. Swap the jar and restart.");
        upgradeLink(s);
    }

    private void upgradeLink(CommandSender s) {
        s.sendMessage(Text.mini("<dark_gray>\u00bb <click:open_url:''><hover:show_text:'<gray>Open the store page'><yellow><u></u></hover></click>"));
    }

    private void no(CommandSender s) {
        plugin.msg(s, "<red>You can't do that.");
    }

    private void help(CommandSender s) {
        plugin.msg(s, "<gold>Crates");
        plugin.msg(s, "<yellow>/crates <gray>your keys and every crate's prizes");
        plugin.msg(s, "<yellow>/crates preview <crate> <gray>see what a crate gives");
        plugin.msg(s, "<yellow>/crates claim <gray>collect keys and prizes waiting for you");
        if (admin(s)) {
            // The admin lines are shown only to senders that hold the admin permission.
            plugin.msg(s, "<yellow>/crates give <player|*> <crate> [amount] <gray>give keys (works offline)");
            plugin.msg(s, "<yellow>/crates place <crate|tier> [" + String.join("|", Crates.LOOKS)
                    + "] <gray>put a crate stand on the block you look at");
            plugin.msg(s, "<yellow>/crates remove <gray>remove the stand you look at");
            plugin.msg(s, "<yellow>/crates use <crate|tier> <player> <gray>what hub crate clicks run");
            plugin.msg(s, "<yellow>/crates list <gray>/ <yellow>/crates reload");
        }
    }

    /**
     * Only crates with listed set are collected, for the preview usage hint and for tab
     * completion.
     */
    private List<String> listed() {
        List<String> l = new ArrayList<>();
        for (CrateDef c : plugin.crates().all()) if (c.listed) l.add(c.id);
        return l;
    }

    // ---------------------------------------------------------------- /crates use

    private void use(CommandSender s, String[] a) {
        if (a.length < 2) {
            plugin.msg(s, "<gray>/crates use <crate|tier> [player]");
            return;
        }
        Player p;
        // A third argument names the target player and needs admin. Without one, the sender opens
        // for themself, and the console must name a player.
        if (a.length >= 3) {
            if (!admin(s)) {
                no(s);
                return;
            }
            // Only a full online name matches, not a prefix.
            p = Bukkit.getPlayerExact(a[2]);
            if (p == null) {
                plugin.msg(s, "<red>" + a[2] + " isn't online.");
                return;
            }
        } else if (s instanceof Player self) p = self;
        else {
            plugin.msg(s, "<gray>/crates use <crate|tier> <player>");
            return;
        }
        String id = a[1].toLowerCase(Locale.ROOT);
        // opener.crates resolves a crate id or a tier to its crates, so an empty result means the
        // id is neither.
        if (plugin.opener().crates(id).isEmpty()) {
            plugin.msg(s, "<red>No crate or tier '" + id + "'.");
            return;
        }
        // nearest stand of this crate within 8 blocks; admins may open without one
        Spot spot = null;
        // 64 is 8 squared and is compared against distanceSquared. The test is strict, so a stand
        // exactly 8 blocks away is not picked. Only stands in the player's world whose crate
        // string equals the typed id are measured.
        double best = 64;
        for (Spot sp : plugin.spots().all()) {
            if (sp.crate.equals(id) && sp.world.equals(p.getWorld().getName())) {
                double d = p.getLocation().distanceSquared(sp.center());
                if (d < best) {
                    best = d;
                    spot = sp;
                }
            }
        }
        // admin checks the sender, not the player, so an admin running this for a player far from
        // any stand still opens, with a null spot.
        if (spot == null && !admin(s)) {
            plugin.msg(p, "<gray>Take your key to a crate stand to open it.");
            return;
        }
        // The player's sneaking state at this moment is passed as the last argument.
        plugin.opener().use(p, spot, id, p.isSneaking());
    }

    // ---------------------------------------------------------------- /crates give

    private void give(CommandSender s, String[] a) {
        if (!admin(s)) {
            no(s);
            return;
        }
        if (a.length < 3) {
            plugin.msg(s, "<gray>/crates give <player|*> <crate> [amount] <dark_gray>("
                    + String.join(", ", plugin.crates().ids()) + ")");
            return;
        }
        // Unlike in place and use, the crate id is passed to crates.get exactly as typed.
        CrateDef c = plugin.crates().get(a[2]);
        if (c == null) {
            plugin.msg(s, "<red>No crate '" + a[2] + "'. Crates: " + String.join(", ", plugin.crates().ids()));
            return;
        }
        int n = 1;
        try {
            if (a.length > 3) n = Integer.parseInt(a[3]);
        } catch (NumberFormatException e) {
            plugin.msg(s, "<red>Amount must be a number.");
            return;
        }
        // The range is checked after parsing. "0", "-5" and "5000" get the range message, while
        // "ten" gets the number message.
        if (n < 1 || n > 1000) {
            plugin.msg(s, "<red>Amount must be 1 to 1000.");
            return;
        }
        // "*" reaches only players online right now, and the reply counts how many were served.
        // Offline players get nothing from it.
        if (a[1].equals("*")) {
            int count = 0;
            for (Player p : Bukkit.getOnlinePlayers()) {
                handTo(p, c, n);
                count++;
            }
            plugin.msg(s, "<green>Gave " + count + " player(s) " + n + "x " + c.keyName + "<green>.");
            return;
        }
        // An online exact name takes priority. Otherwise the name must be in the server's
        // offline-player cache, and the keys are added to the stash under that player's UUID.
        Player p = Bukkit.getPlayerExact(a[1]);
        if (p != null) {
            handTo(p, c, n);
            plugin.msg(s, "<green>Gave " + p.getName() + " " + n + "x " + c.keyName + "<green>.");
            return;
        }
        OfflinePlayer off = Bukkit.getOfflinePlayerIfCached(a[1]);
        if (off == null) {
            plugin.msg(s, "<red>" + a[1] + " has never joined this server.");
            return;
        }
        plugin.stash().addKeys(off.getUniqueId(), c.id, n);
        plugin.msg(s, "<green>" + off.getName() + " is offline. They'll get " + n + "x " + c.keyName
                + " <green>when they join.");
    }

    /**
     * Builds the n keys as one batch from keys and hands them over through stash.give. The message
     * reads "a" for one key and "3x " for n = 3.
     */
    void handTo(Player p, CrateDef c, int n) {
        plugin.stash().give(p, plugin.keys().batch(c, n));
        plugin.msg(p, "<green>You got " + (n > 1 ? n + "x " : "a ") + c.keyName
                + "<green>. Take it to a crate stand and right-click the crate.");
    }

    // ---------------------------------------------------------------- /crates place | remove

    private void place(CommandSender s, String[] a) {
        if (!admin(s)) {
            no(s);
            return;
        }
        if (!(s instanceof Player p)) {
            plugin.msg(s, "<red>Only players can place crates.");
            return;
        }
        if (a.length < 2) {
            plugin.msg(s, "<gray>/crates place <crate|tier> [" + String.join("|", Crates.LOOKS) + "]");
            return;
        }
        String id = a[1].toLowerCase(Locale.ROOT);
        if (plugin.opener().crates(id).isEmpty()) {
            plugin.msg(s, "<red>No crate or tier '" + id + "'.");
            return;
        }
        // Without a look argument, placed.default-look is used, defaulting to grasslands, and it
        // goes through the same checks as a typed look.
        String look = a.length > 2 ? a[2].toLowerCase(Locale.ROOT)
                : plugin.getConfig().getString("placed.default-look", "grasslands");
        // looks this edition doesn't have fall back to Grasslands
        if (Crates.ALL_LOOKS.contains(look) && !Crates.LOOKS.contains(look)) {
            plugin.msg(s, "<gray>This edition has the Grasslands look, so this one uses Grasslands.");
            look = "grasslands";
        }
        // Anything still outside LOOKS, including unknown words, is refused with the list of
        // looks.
        if (!Crates.LOOKS.contains(look)) {
            plugin.msg(s, "<red>Looks: " + String.join(", ", Crates.LOOKS));
            return;
        }
        // A null result means no block was found within 6 blocks. Passable blocks are refused as
        // well.
        Block b = p.getTargetBlockExact(6);
        if (b == null || b.isPassable()) {
            plugin.msg(s, "<red>Look at a solid block within 6 blocks.");
            return;
        }
        // The stand takes the block above the target, so that block must be air and free of any
        // other stand, while spots.place is given the target block itself.
        Block up = b.getRelative(0, 1, 0);
        if (!up.getType().isAir()) {
            plugin.msg(s, "<red>The block above that needs to be empty.");
            return;
        }
        if (plugin.spots().at(up) != null) {
            plugin.msg(s, "<red>There's already a crate there.");
            return;
        }
        // The player's yaw is passed, which the reply describes as the stand facing the player.
        Spot sp = plugin.spots().place(b, id, look, p.getLocation().getYaw());
        plugin.msg(s, "<green>Placed crate stand " + sp.id + " (" + id + ", " + look + "). It faces you.");
    }

    private void remove(CommandSender s) {
        if (!admin(s)) {
            no(s);
            return;
        }
        if (!(s instanceof Player p)) {
            plugin.msg(s, "<red>Only players can remove crates.");
            return;
        }
        Block b = p.getTargetBlockExact(6);
        // A stand is matched at the looked-at block or at the block above it, matching how place
        // puts stands one block up.
        Spot sp = plugin.spots().at(b);
        if (sp == null && b != null) sp = plugin.spots().at(b.getRelative(0, 1, 0));
        if (sp == null) {
            plugin.msg(s, "<red>Look at a crate stand.");
            return;
        }
        // Hub stands can't be removed here, and the message points to the config switch instead.
        if (sp.hub) {
            plugin.msg(s, "<red>That's a hub crate. It comes from BotchedHub; set hub.enabled: false in config.yml to turn hub crates off.");
            return;
        }
        // Any running opening is finished before the stand is removed.
        if (sp.busy != null) sp.busy.finishNow();
        plugin.spots().remove(sp);
        plugin.msg(s, "<green>Removed crate stand " + sp.id + ".");
    }

    // ---------------------------------------------------------------- tab

    @Override
    public List<String> onTabComplete(CommandSender s, Command command, String alias, String[] a) {
        List<String> out = new ArrayList<>();
        // The "prizes" and "key" aliases work in onCommand but are never offered here.
        if (a.length == 1) {
            out.addAll(List.of("preview", "claim", "help"));
            if (admin(s)) out.addAll(List.of("give", "place", "remove", "use", "list", "reload"));
            if (admin(s)) out.add("upgrade");
        } else if (a.length == 2) {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "preview", "prizes" -> {
                    out.addAll(listed());
                    // Tiers are offered alongside listed crate ids.
                    out.addAll(Crates.TIERS);
                }
                case "place", "use" -> {
                    if (admin(s)) {
                        out.addAll(Crates.TIERS);
                        out.addAll(plugin.crates().ids());
                    }
                }
                case "give", "key" -> {
                    if (admin(s)) {
                        out.add("*");
                        for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
                    }
                }
            }
        } else if (a.length == 3) {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "give", "key" -> {
                    if (admin(s)) out.addAll(plugin.crates().ids());
                }
                case "place" -> {
                    if (admin(s)) out.addAll(Crates.LOOKS);
                }
                case "use" -> {
                    if (admin(s)) for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
                }
            }
        } else if (a.length == 4 && admin(s) && List.of("give", "key").contains(a[0].toLowerCase(Locale.ROOT))) {
            // These are only sample amounts; give accepts any value from 1 to 1000.
            out.addAll(List.of("1", "5", "10"));
        }
        // Suggestions are filtered by the typed prefix, ignoring case, and an empty argument array
        // gives an empty prefix that keeps everything. distinct drops any entry that appears in
        // two source lists.
        String last = a.length == 0 ? "" : a[a.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(x -> !x.toLowerCase(Locale.ROOT).startsWith(last));
        return out.stream().distinct().toList();
    }
}
