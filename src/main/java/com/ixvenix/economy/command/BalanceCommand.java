/*
 * Shows one player's balance in one currency or in all currencies. onCommand reads the arguments
 * left to right: an optional leading currency, then an optional account, then an optional trailing
 * currency. It resolves the target and checks permission, then sends either a single detailed line
 * or a header followed by one line per currency. Balances, formatting and ranks all come from the
 * shared EconomyService. onTabComplete offers the same token kinds in the same positions.
 */
package com.ixvenix.economy.command;

import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.core.EconomyService;
import com.ixvenix.economy.util.Messages;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /balance} — one currency (full detail) or all of them.
 *
 * <pre>
 *   /balance                       → all currencies for self
 *   /balance &lt;currency&gt;           → one currency for self
 *   /balance &lt;player&gt;             → all currencies for that player
 *   /balance &lt;player&gt; &lt;currency&gt;   → one currency for that player
 * </pre>
 */
public final class BalanceCommand implements TabExecutor {

    private final EconomyService eco;
    private final Messages msg;

    public BalanceCommand(EconomyService eco, Messages msg) {
        this.eco = eco;
        this.msg = msg;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, String[] args) {
        // Parse "[player] [currency]" by looking at what kind of token each is.
        Currency only = null;
        int idx = 0;
        // A leading token counts as a currency only when no account has that name, so a player
        // name always wins a clash. For example, "/balance gems" with no account named gems sets
        // only to gems and idx to 1, and the sender becomes the target.
        if (args.length >= 1 && eco.currency(args[0]).isPresent() && Targets.account(eco, args[0]).isEmpty()) {
            only = eco.currency(args[0]).get();
            idx = 1;
        }

        UUID target;
        if (args.length > idx) {
            Optional<UUID> found = Targets.account(eco, args[idx]);
            // Permission is checked before existence, so a sender without the others permission
            // gets no-permission even for a name that matches no account.
            boolean self = sender instanceof Player pl && found.isPresent() && found.get().equals(pl.getUniqueId());
            if (!self && !sender.hasPermission("botchedeconomy.balance.others")) {
                msg.send(sender, "no-permission");
                return true;
            }
            if (found.isEmpty()) {
                msg.send(sender, "player-not-found", Messages.p("player", args[idx]));
                return true;
            }
            target = found.get();

            // Optional trailing currency argument for "<player> <currency>".
            if (args.length > idx + 1) {
                var c = eco.currency(args[idx + 1]);
                if (c.isEmpty()) {
                    msg.send(sender, "unknown-currency", Messages.p("currency", args[idx + 1]));
                    return true;
                }
                only = c.get();
            }
        } else {
            // With no account token the target is the sender, which the console cannot be.
            if (!(sender instanceof Player pl)) {
                msg.send(sender, "console-needs-player");
                return true;
            }
            target = pl.getUniqueId();
        }

        // The self flag is recomputed here because the earlier one exists only inside the branch
        // that looked up an account.
        boolean self = sender instanceof Player pl && pl.getUniqueId().equals(target);
        String name = Targets.name(eco, target);

        if (only != null) {
            msg.send(sender, self ? "balance-self" : "balance-other",
                    Messages.p("player", name),
                    Messages.p("currency", only.plural()),
                    Messages.p("balance", eco.format(only.id(), eco.balance(target, only.id()))),
                    Messages.p("rank", rank(target, only)));
            return true;
        }

        // All currencies.
        msg.send(sender, self ? "balance-header-self" : "balance-header-other",
                Messages.p("player", name));
        for (Currency c : eco.currencies()) {
            msg.sendRaw(sender, "balance-line",
                    Messages.p("currency", c.plural()),
                    Messages.p("balance", eco.format(c.id(), eco.balance(target, c.id()))),
                    Messages.p("rank", rank(target, c)));
        }
        return true;
    }

    /**
     * A negative rank from the service is shown as "-", and any other value is shown as "#" plus
     * the number.
     */
    private String rank(UUID id, Currency c) {
        int r = eco.rank(id, c.id());
        return r < 0 ? "-" : "#" + r;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String label, String[] args) {
        if (args.length == 1) {
            // Account names are offered only to senders who may view other players' balances.
            List<String> out = Targets.currencies(eco, args[0], false);
            if (sender.hasPermission("botchedeconomy.balance.others")) {
                out.addAll(Targets.accounts(eco, args[0]));
            }
            return out;
        }
        // A second token is completed as a currency only for senders who may name another player
        // first.
        if (args.length == 2 && sender.hasPermission("botchedeconomy.balance.others")) {
            return Targets.currencies(eco, args[1], false);
        }
        return List.of();
    }
}
