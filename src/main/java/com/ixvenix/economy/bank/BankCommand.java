/*
 * Handles the /bank command and its tab completion. Subcommands that must work from the console or
 * for admins are routed out first. Player-only commands then pass through checks, in order, for
 * the bank being enabled, the player's permission and, when configured, standing near a Banker.
 * Typed amounts are turned into BigDecimal values before reaching the menu, while the clan path
 * hands its raw text to a clan plugin when one is registered. Admin setup subcommands place or
 * remove Bankers, build a bank room and toggle blocks that open the vault.
 */
package com.ixvenix.economy.bank;

import com.ixvenix.economy.BotchedEconomyPlugin;
import com.ixvenix.economy.api.ClanBankProvider;
import com.ixvenix.economy.bank.site.BankWarp;
import com.ixvenix.economy.core.EconomyService;
import com.ixvenix.economy.util.Text;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** /bank: open the vault, move money by hand, and visit the bank. */
public final class BankCommand implements TabExecutor {

    private final BotchedEconomyPlugin plugin;
    private final EconomyService eco;
    private final BankManager bank;
    private final BankMenu menu;
    private final Bankers bankers;
    private final BankWarp warp;

    public BankCommand(BotchedEconomyPlugin plugin, EconomyService eco, BankManager bank,
                       BankMenu menu, Bankers bankers, BankWarp warp) {
        this.warp = warp;
        this.plugin = plugin;
        this.eco = eco;
        this.bank = bank;
        this.menu = menu;
        this.bankers = bankers;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {
        // Lower-casing with Locale.ROOT keeps matching independent of the server's default locale.
        // Typing "Deposit" or "D" reaches the same case as "deposit".
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        // Opening somebody else's vault: works from the console too, so a BotchedNPCs action can
        // wire a Banker NPC to it.
        if (sub.equals("open")) return openFor(sender, args);

        // Placing Bankers is an admin thing that has to be done standing where they go.
        if (sub.equals("banker")) return admin(sender, args);

        // The two branches above are the only ones a console sender can reach. Everything below
        // needs a Player, so the console only gets the open usage hint.
        if (!(sender instanceof Player p)) {
            say(sender, "<red>Usage from console: /bank open <player>");
            return true;
        }
        // The enabled check comes before the permission check. When the bank is off, players see
        // the closed message whatever permissions they have.
        if (!bank.enabled()) { say(p, "<gray>The bank is closed on this server."); return true; }
        if (!p.hasPermission("botchedeconomy.bank")) { say(p, "<red>You can't use the bank."); return true; }

        if (sub.equals("help")) { help(p); return true; }
        // Warp is handled before the Banker-distance check, so players can travel to the bank from
        // anywhere.
        if (sub.equals("warp") || sub.equals("go") || sub.equals("tp")) {
            warp.start(p);
            return true;
        }
        if (sub.equals("clan") || sub.equals("collect") || sub.equals("interest") || sub.equals("claim")) {
            say(p, "<gray>This edition has a savings vault only: no interest and no clan vaults.");
            return true;
        }

        // The vault itself only opens where a Banker stands, unless the server says otherwise.
        if (bank.requireBanker() && !p.hasPermission("botchedeconomy.bank.anywhere")
                && !bankers.nearBank(p, plugin.getConfig().getDouble("bank.banker-distance", 6.0))) {
            say(p, "<gray>Visit a <gold>Banker</gold> to use your vault.");
            return true;
        }

        // An empty sub, meaning a bare /bank, opens the vault menu. Any unrecognised word falls
        // through to the help text.
        switch (sub) {
            case "" -> menu.open(p);
            // amount(...) may return null after it has already told the player what was wrong.
            // That null is passed straight on to the menu.
            case "deposit", "d" -> menu.doDeposit(p, amount(p, args, true));
            case "withdraw", "w" -> menu.doWithdraw(p, amount(p, args, false));
            case "collect", "interest", "claim" -> menu.collect(p);
            case "clan" -> clan(p, args);
            default -> help(p);
        }
        return true;
    }

    /** The amount a player meant: a figure, or "all" on their full wallet/vault balance. */
    private BigDecimal amount(Player p, String[] args, boolean deposit) {
        // Returns null when no figure was given, after showing a usage line worded for deposit or
        // withdraw.
        if (args.length < 2) {
            say(p, "<red>Usage: /bank " + (deposit ? "deposit" : "withdraw") + " <amount|all>");
            return null;
        }
        // "all" is matched before any parsing. For a deposit it takes the whole wallet, and for a
        // withdrawal the whole stored vault balance, as read from the bank manager.
        if (args[1].equalsIgnoreCase("all")) {
            return deposit ? bank.wallet(p.getUniqueId()) : bank.stored(p.getUniqueId());
        }
        Optional<BigDecimal> a = eco.parse(bank.currency().id(), args[1]);
        // The parse is done in the bank's own currency, and both unparsable text and non-positive
        // values are rejected. For example, "0" and "-5" give a signum of 0 or -1 and are refused,
        // while "12.5" passes.
        if (a.isEmpty() || a.get().signum() <= 0) {
            say(p, "<red><white>" + Text.escape(args[1]) + "</white> isn't a valid amount.");
            return null;
        }
        return a.get();
    }

    /** The clan page, or a deposit/withdraw through the clan plugin. */
    private void clan(Player p, String[] args) {
        Optional<ClanBankProvider> cb = ClanBankProvider.find();
        // When no clan plugin is registered, the player is told so and nothing else is attempted.
        if (cb.isEmpty()) { say(p, "<gray>Clan vaults need a clan plugin (BotchedMobs)."); return; }
        // Fewer than three arguments, such as /bank clan or /bank clan deposit, just opens the
        // clan page.
        if (args.length < 3) { menu.openClan(p); return; }
        // Amounts are handed to the clan plugin as text.
        if (args[1].equalsIgnoreCase("deposit")) cb.get().deposit(p, args[2]);
        else if (args[1].equalsIgnoreCase("withdraw")) cb.get().withdraw(p, args[2]);
        else say(p, "<red>Usage: /bank clan [deposit|withdraw <amount>]");
    }

    /** /bank open <player> [clan]: also works from the console (for a BotchedNPCs action). */
    private boolean openFor(CommandSender sender, String[] args) {
        // Requires the admin permission, which lets the console or an NPC action open a chosen
        // player's vault without any Banker-distance check.
        if (!sender.hasPermission("botchedeconomy.bank.admin")) {
            say(sender, "<red>You don't have permission to do that.");
            return true;
        }
        if (args.length < 2) { say(sender, "<red>Usage: /bank open <player> [clan]"); return true; }
        // An exact name match is needed, so partial names don't resolve to a player.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) { say(sender, "<red>" + Text.escape(args[1]) + " isn't online."); return true; }
        // The closed-bank notice goes to the target player, not to the sender who ran the command.
        if (!bank.enabled()) { say(target, "<gray>The bank is closed on this server."); return true; }
        // A third argument of "clan" opens the clan page; anything else there opens the normal
        // vault.
        if (args.length >= 3 && args[2].equalsIgnoreCase("clan")) menu.openClan(target);
        else menu.open(target);
        return true;
    }

    /** /bank banker <spawn|remove|build|vault>: place Bankers, bank rooms and vault blocks. */
    private boolean admin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("botchedeconomy.bank.admin")) {
            say(sender, "<red>You don't have permission to do that.");
            return true;
        }
        // Every admin operation uses the sender's own position or gaze, so the console is refused
        // here.
        if (!(sender instanceof Player p)) { say(sender, "<red>Stand where you want it, in game."); return true; }
        String op = args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT);
        switch (op) {
            case "spawn" -> {
                bankers.spawnBanker(p.getLocation());
                say(p, "<green>Banker placed. Players right-click it to open their vault.");
            }
            case "remove" -> {
                // Removes every Banker within 4 blocks of the admin and reports the count, with
                // zero getting its own message.
                int n = bankers.removeNear(p.getLocation(), 4.0);
                say(p, n == 0 ? "<gray>No Banker within 4 blocks." : "<green>Removed " + n + " Banker(s).");
            }
            case "build" -> {
                bankers.buildRoom(p);
                say(p, "<green>Bank built in front of you: a Banker behind the counter and a vault" +
                        " block on the back wall. Both open the vault menu.");
            }
            case "vault" -> {
                // Looks at most 6 blocks ahead. A null result or an air block means nothing usable
                // is targeted.
                Block b = p.getTargetBlockExact(6);
                if (b == null || b.getType().isAir()) {
                    say(p, "<red>Look at a block (within 6 blocks) first."); return true;
                }
                // The same call both adds and removes: true means the block was just made a vault,
                // false means it was unregistered.
                boolean added = bankers.toggleVaultBlock(b);
                say(p, added ? "<green>That " + b.getType().name().toLowerCase(Locale.ROOT) +
                        " now opens the bank when right-clicked."
                        : "<gray>That block is no longer a bank vault.");
            }
            default -> {
                say(p, "<gold>Banker setup");
                say(p, "<yellow>/bank banker build</yellow> <gray>- build a small bank vault room in front of you");
                say(p, "<yellow>/bank banker spawn</yellow> <gray>- place a Banker where you stand");
                say(p, "<yellow>/bank banker remove</yellow> <gray>- remove Bankers within 4 blocks");
                say(p, "<yellow>/bank banker vault</yellow> <gray>- make the block you look at open the bank (or undo)");
                say(p, "<gray>BotchedNPCs: give an NPC the console action <white>bank open {player}");
            }
        }
        return true;
    }

    private void help(Player p) {
        say(p, "<gold>Bank Vault");
        say(p, "<yellow>/bank</yellow> <gray>- open your vault at a Banker");
        say(p, "<yellow>/bank deposit <amount|all></yellow> <gray>/ <yellow>withdraw <amount|all>");
        // The warp line is shown only when the player may warp and warping is enabled, so help
        // never advertises an unusable command.
        if (p.hasPermission("botchedeconomy.bank.warp") && warp.enabled()) {
            say(p, "<yellow>/bank warp</yellow> <gray>- go to the bank");
        }
    }

    private static void say(CommandSender to, String mini) {
        // Every bank message gets the same prefix before being converted for display.
        to.sendMessage(Text.mini("<dark_gray>[<gold>Bank</gold>]</dark_gray> " + mini));
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {
        // The first word is filtered by prefix against the lower-cased input. open and banker are
        // only offered to senders with the admin permission.
        if (args.length == 1) {
            List<String> base = new ArrayList<>(List.of("deposit", "withdraw", "warp", "help"));
            if (sender.hasPermission("botchedeconomy.bank.admin")) base.addAll(List.of("open", "banker"));
            return base.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                // These second-word suggestions are only examples; any positive figure or "all" is
                // accepted.
                case "deposit", "withdraw" -> List.of("all", "100", "1000");
                case "clan" -> List.of("deposit", "withdraw");
                case "open" -> null;            // null: offer player names
                // The banker operations are listed only for admins; others get an empty list.
                case "banker" -> sender.hasPermission("botchedeconomy.bank.admin")
                        ? List.of("build", "spawn", "remove", "vault") : List.of();
                default -> List.of();
            };
        }
        return List.of();
    }
}
