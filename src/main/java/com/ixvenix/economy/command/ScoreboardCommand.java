/*
 * Runs the scoreboard command, routing the subcommand to a sidebar toggle, a board choice, the
 * board list, or an admin reload. toggle and board write fields on the target's PlayerPrefs,
 * signal changed(), and then ask the BoardManager to refresh that player so the sidebar shows the
 * change. Both of them resolve who is affected through target(), which only lets admins name
 * another online player. The board manager is fetched from the plugin on every use.
 */
package com.ixvenix.economy.command;

import com.ixvenix.economy.BotchedEconomyPlugin;
import com.ixvenix.economy.board.BoardDef;
import com.ixvenix.economy.board.BoardManager;
import com.ixvenix.economy.util.Messages;
import com.ixvenix.economy.util.PlayerPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Scoreboard command: per-player sidebar toggle and board choice, the board list, and
 * admin reload. Choosing {@code auto} clears the player's chosen board.
 */
public final class ScoreboardCommand implements TabExecutor {

    private final BotchedEconomyPlugin plugin;
    private final Messages msg;
    private final PlayerPrefs prefs;

    public ScoreboardCommand(BotchedEconomyPlugin plugin, Messages msg, PlayerPrefs prefs) {
        this.plugin = plugin;
        this.msg = msg;
        this.prefs = prefs;
    }

    /**
     * No manager is kept in a field, so each call uses whatever the plugin returns at that moment.
     */
    private BoardManager boards() {
        return plugin.boards();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label,
                             String[] args) {
        // With no arguments the command acts as toggle; subcommands are lowercased, so they match
        // in any case.
        String sub = args.length == 0 ? "toggle" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // The full args array is passed on, so toggle reads an optional target name from
            // args[1].
            case "toggle", "on", "off", "show", "hide" -> toggle(sender, sub, args);
            case "board", "use" -> board(sender, args);
            case "list" -> list(sender);
            case "reload" -> {
                if (!sender.hasPermission("botchedeconomy.admin")) {
                    msg.send(sender, "no-permission");
                    return true;
                }
                boards().load();
                // The count reports how many boards are defined after the reload.
                msg.send(sender, "sb-reloaded", Messages.p("count", boards().settings().boards.size()));
            }
            default -> msg.sendList(sender, "sb-help");
        }
        return true;
    }

    /** Resolve the target from {@code args[index]}, defaulting to the sender. */
    private Player target(CommandSender sender, String[] args, int index) {
        // Naming any player, even yourself, requires admin. The lookup matches an exact online
        // name. A null return means a message was already sent, so callers just return.
        if (args.length > index) {
            if (!sender.hasPermission("botchedeconomy.admin")) {
                msg.send(sender, "no-permission");
                return null;
            }
            Player p = Bukkit.getPlayerExact(args[index]);
            if (p == null) msg.send(sender, "player-not-found", Messages.p("player", args[index]));
            return p;
        }
        if (sender instanceof Player p) return p;
        msg.send(sender, "players-only");
        return null;
    }

    /** {@code toggle} / {@code on} / {@code off} / {@code show} / {@code hide} [player]. */
    private void toggle(CommandSender sender, String sub, String[] args) {
        Player p = target(sender, args, 1);
        if (p == null) return;
        // The target's permission is checked, not the sender's, so an admin cannot switch the
        // sidebar on for a player who lacks it.
        if (!p.hasPermission("botchedeconomy.scoreboard")) {
            msg.send(sender, "no-permission");
            return;
        }
        PlayerPrefs.Prefs pr = prefs.get(p.getUniqueId());
        boolean hide = switch (sub) {
            case "on", "show" -> false;
            case "off", "hide" -> true;
            // toggle hides the board when BoardManager says it is showing, so it flips what is
            // displayed rather than the stored flag.
            default -> boards().showing(p);    // toggle
        };
        pr.boardHidden = hide;
        prefs.changed();
        boards().refresh(p.getUniqueId());
        msg.send(p, hide ? "sb-off" : "sb-on");
        // The target is always told; the sender gets a second message only when acting on someone
        // else.
        if (sender != p) {
            msg.send(sender, hide ? "sb-off-other" : "sb-on-other",
                    Messages.p("player", p.getName()));
        }
    }

    /** {@code board <id|auto> [player]} - admin only when changing someone else. */
    private void board(CommandSender sender, String[] args) {
        // The sender's permission is checked before usage, and an optional target name is read
        // from args[2].
        if (!sender.hasPermission("botchedeconomy.scoreboard.choose")) {
            msg.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            msg.send(sender, "sb-board-usage");
            return;
        }
        Player p = target(sender, args, 2);
        if (p == null) return;
        // The id is lowercased and then matched exactly against the board map keys; "auto" clears
        // the stored choice.
        String id = args[1].toLowerCase(Locale.ROOT);
        PlayerPrefs.Prefs pr = prefs.get(p.getUniqueId());
        if (id.equals("auto")) {
            pr.board = "";
        } else if (boards().settings().boards.containsKey(id)) {
            pr.board = id;
        } else {
            msg.send(sender, "sb-unknown-board", Messages.p("board", args[1]));
            return;
        }
        // Choosing any board, including auto, also unhides the sidebar.
        pr.boardHidden = false;
        prefs.changed();
        boards().refresh(p.getUniqueId());
        msg.send(sender, id.equals("auto") ? "sb-board-auto" : "sb-board-set",
                Messages.p("board", id), Messages.p("player", p.getName()));
    }

    private void list(CommandSender sender) {
        // Only a player sender has a current board. For the console, current is null, so no line
        // gets the highlighted format.
        String current = sender instanceof Player p ? boards().currentBoard(p) : null;
        msg.send(sender, "sb-list-header");
        for (BoardDef d : boards().settings().ordered) {
            // An empty world list is shown as "all worlds", and an empty condition as "-".
            String where = d.worlds().isEmpty() ? "all worlds" : String.join(", ", d.worlds());
            msg.sendRaw(sender,
                    d.id().equals(current) ? "sb-list-line-current" : "sb-list-line",
                    Messages.p("board", d.id()),
                    Messages.p("priority", d.priority()),
                    Messages.p("worlds", where),
                    Messages.p("lines", d.lines().size()),
                    Messages.p("if", d.condition().isEmpty() ? "-" : d.condition()));
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String label, String[] args) {
        if (args.length == 1) {
            // show, hide and use are accepted but are not suggested.
            List<String> subs = new ArrayList<>(List.of("toggle", "on", "off", "list"));
            if (sender.hasPermission("botchedeconomy.scoreboard.choose")) subs.add("board");
            if (sender.hasPermission("botchedeconomy.admin")) subs.add("reload");
            return Targets.filter(subs, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && (sub.equals("board") || sub.equals("use"))) {
            List<String> ids = new ArrayList<>(boards().settings().boards.keySet());
            ids.add("auto");
            return Targets.filter(ids, args[1]);
        }
        // Last argument as a player name, for subcommands that can target someone else.
        boolean admin = sender.hasPermission("botchedeconomy.admin");
        // && binds tighter than ||, so this reads as admin AND (toggle, on or off at the second
        // argument, OR board at the third).
        if (admin && (args.length == 2 && (sub.equals("on") || sub.equals("off") || sub.equals("toggle"))
                || args.length == 3 && sub.equals("board"))) {
            return Targets.players(args[args.length - 1]);
        }
        return List.of();
    }
}
