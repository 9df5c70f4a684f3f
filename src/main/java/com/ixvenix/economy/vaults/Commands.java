/*
 * Runs /backpack, /clanvault and the staff command /bvaults, told apart by the registered command
 * name. Players open their own backpack or their clan's vault; page numbers are typed 1-based and
 * passed on 0-based, and the module itself refuses pages, worlds and switched-off parts. /bvaults
 * needs botchedvaults.admin and reaches the module's staff entry points: opening another player's
 * backpack or a clan vault, stack sizes, backpack pages and reloading the config. clanVault also
 * serves "/clan vault", which VaultListener redirects here, and showLog prints a vault's history.
 */
package com.ixvenix.economy.vaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Executor and tab completer for {@code /backpack [page]}, {@code /clanvault [page | log [n]]} and
 * {@code /bvaults}.
 */
final class Commands implements TabExecutor {

    private static final String ADMIN = "botchedvaults.admin";
    /** Log lines per chat page. */
    private static final int LOG_PAGE = 10;
    private static final List<String> SUBS =
            List.of("open", "vault", "givestack", "vaultstack", "addpages", "setpages", "reload");

    private final VaultsModule plugin;

    Commands(VaultsModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("bvaults")) {
            staff(sender, args);
            return true;
        }
        if (!(sender instanceof Player p)) {
            VaultsModule.msg(sender, "Only players can do that.");
            return true;
        }
        if (cmd.getName().equalsIgnoreCase("clanvault")) {
            clanVault(plugin, p, args);
            return true;
        }
        Integer page = args.length == 0 ? Integer.valueOf(1) : number(args[0]);
        if (page == null) VaultsModule.msg(p, "Use &f/backpack [page]&7.");
        else plugin.openBackpack(p, plugin.backpack(p.getUniqueId(), p.getName()), page - 1, false);
        return true;
    }

    /** /clanvault and /clan vault: no arguments or a page opens the vault, "log [n]" shows its history. */
    static void clanVault(VaultsModule plugin, Player p, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("log")) {
            Integer page = args.length > 1 ? number(args[1]) : Integer.valueOf(1);
            if (page == null) {
                VaultsModule.msg(p, "Use &f/clanvault log [page]&7.");
                return;
            }
            if (!plugin.vaultEnabled()) {
                VaultsModule.msg(p, "Clan vaults are turned off on this server.");
                return;
            }
            ClanHook.ClanInfo c = ClanHook.enabled() ? ClanHook.of(p.getUniqueId()) : null;
            if (c == null) {
                VaultsModule.msg(p, "You're not in a clan.");
                return;
            }
            ClanVault v = plugin.vaultFor(c);
            VaultsModule.Rights r = plugin.rights(p, v, 0, VaultsModule.Mode.MEMBER);
            if (!r.view()) VaultsModule.msg(p, r.why());
            else showLog(plugin, p, v, page);
            return;
        }
        Integer page = args.length == 0 ? Integer.valueOf(1) : number(args[0]);
        if (page == null) VaultsModule.msg(p, "Use &f/clanvault [page] &7or &f/clanvault log [page]&7.");
        else plugin.openClanVault(p, page - 1);
    }

    /** One chat page of the vault's history, newest first; the page is clamped to the ones there are. */
    static void showLog(VaultsModule plugin, Player p, ClanVault v, int page) {
        int pages = Math.max(1, (v.log.size() + LOG_PAGE - 1) / LOG_PAGE);
        page = Math.max(1, Math.min(pages, page));
        VaultsModule.msg(p, "&6[" + v.tag + "] vault log &8(page " + page + "/" + pages + ")");
        if (v.log.isEmpty()) VaultsModule.msg(p, "Nothing has happened yet.");
        // Page 1 ends at the newest line, the last in the list.
        int from = v.log.size() - 1 - (page - 1) * LOG_PAGE;
        for (int i = from; i >= 0 && i > from - LOG_PAGE; i--)
            p.sendMessage(Text.c("&8- " + v.log.get(i)));
        if (page < pages) VaultsModule.msg(p, "More: &f/clanvault log " + (page + 1));
    }

    /** /bvaults: one subcommand per staff entry point of the module. */
    private void staff(CommandSender sender, String[] args) {
        if (!sender.hasPermission(ADMIN)) {
            VaultsModule.msg(sender, "You don't have permission for that.");
            return;
        }
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("reload")) {
            plugin.readConfig();
            VaultsModule.msg(sender, "Reloaded &fvaults/config.yml&7.");
            return;
        }
        if (!SUBS.contains(sub) || args.length < 2) {
            usage(sender);
            return;
        }
        // The third argument is a page for open and vault, a size or page count for the rest.
        Integer n = args.length > 2 ? number(args[2]) : sub.equals("open") || sub.equals("vault") ? Integer.valueOf(1) : null;
        if (n == null) {
            usage(sender);
            return;
        }
        if (sub.equals("vault") || sub.equals("vaultstack")) {
            ClanVault v = vault(args[1]);
            if (v == null) VaultsModule.msg(sender, "There's no clan vault &f" + args[1] + "&7.");
            else if (sub.equals("vaultstack"))
                VaultsModule.msg(sender, "&f[" + v.tag + "]&7's vault slots now hold &f" + plugin.setStack(v, n) + "x &7a normal stack.");
            else if (sender instanceof Player staff) plugin.openVault(staff, v, n - 1, VaultsModule.Mode.ADMIN);
            else VaultsModule.msg(sender, "Only players can open a vault.");
            return;
        }
        OfflinePlayer target = player(args[1]);
        if (target == null) {
            VaultsModule.msg(sender, "No player called &f" + args[1] + " &7has played here.");
            return;
        }
        String who = "&f" + target.getName() + "&7's backpack";
        switch (sub) {
            case "open" -> {
                if (sender instanceof Player staff)
                    plugin.openBackpack(staff, plugin.backpack(target.getUniqueId(), target.getName()), n - 1, true);
                else VaultsModule.msg(sender, "Only players can open a backpack.");
            }
            case "givestack" -> {
                Backpack bp = plugin.backpack(target.getUniqueId(), target.getName());
                VaultsModule.msg(sender, who + " slots now hold &f" + plugin.setStack(bp, n) + "x &7a normal stack.");
                plugin.unloadIfIdle(bp);
            }
            case "addpages" -> VaultsModule.msg(sender, who + " pages are set to &f" + plugin.addBackpackPages(target, n)
                    + " &7(this server allows at most &f" + plugin.backpackMax() + "&7).");
            default -> VaultsModule.msg(sender, who + " pages are set to &f" + plugin.setBackpackPages(target, n)
                    + " &7(this server allows at most &f" + plugin.backpackMax() + "&7).");
        }
    }

    private static void usage(CommandSender sender) {
        VaultsModule.msg(sender, "Staff commands:");
        for (String line : List.of(
                "/bvaults open <player> [page] &7- open a player's backpack",
                "/bvaults vault <clan> [page] &7- open a clan vault",
                "/bvaults givestack <player> <size> &7- set a backpack's stack size",
                "/bvaults vaultstack <clan> <size> &7- set a clan vault's stack size",
                "/bvaults addpages <player> <pages> &7- add backpack pages",
                "/bvaults setpages <player> <pages> &7- set backpack pages",
                "/bvaults reload &7- reload vaults/config.yml"))
            sender.sendMessage(Text.c("&f" + line));
    }

    /** A clan vault by id, or else by tag in any case. */
    private ClanVault vault(String key) {
        ClanVault v = plugin.vaults().get(key);
        if (v != null) return v;
        for (ClanVault each : plugin.vaults().values())
            if (each.tag.equalsIgnoreCase(key)) return each;
        return null;
    }

    /** An online player, or else one the server has cached by name. */
    private static OfflinePlayer player(String name) {
        Player online = Bukkit.getPlayerExact(name);
        return online != null ? online : Bukkit.getOfflinePlayerIfCached(name);
    }

    private static Integer number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (cmd.getName().equalsIgnoreCase("clanvault") && args.length == 1) options.add("log");
        else if (cmd.getName().equalsIgnoreCase("bvaults") && sender.hasPermission(ADMIN)) {
            if (args.length == 1) options.addAll(SUBS);
            else if (args.length == 2 && (args[0].equalsIgnoreCase("vault") || args[0].equalsIgnoreCase("vaultstack")))
                options.addAll(plugin.vaults().keySet());
            else if (args.length == 2 && SUBS.contains(args[0].toLowerCase(Locale.ROOT)) && !args[0].equalsIgnoreCase("reload"))
                for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
        }
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(o -> !o.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }
}
