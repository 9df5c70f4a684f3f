/*
 * Runs player-to-player transfers for /pay and toggles incoming payments for /paytoggle. onCommand
 * checks the currency, target, amount, configured limits and the sender's balance in that order,
 * then either parks a Pending confirmation or calls send. send checks the recipient's block flag
 * and the sender's cooldown before transferring and notifying both sides. lastPay and pending are
 * keyed by the sender's UUID and both are cleared by forget. Payments to offline players are added
 * up in their prefs, and welcomeBack reports and resets those totals.
 */
package com.ixvenix.economy.command;

import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionResult;
import com.ixvenix.economy.core.EconomyService;
import com.ixvenix.economy.util.Messages;
import com.ixvenix.economy.util.PlayerPrefs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /pay} and {@code /paytoggle}: player-to-player transfers with an optional
 * confirmation step for large amounts, a cooldown, minimum and maximum limits, a toggle
 * to block incoming payments, a summary of payments received while offline, and a sound
 * on receipt.
 */
public final class PayCommand implements TabExecutor {

    private final JavaPlugin plugin;
    private final EconomyService eco;
    private final Messages msg;
    private final PlayerPrefs prefs;

    /**
     * One pending confirmation per sender; expires is an absolute deadline in epoch milliseconds.
     */
    private record Pending(UUID target, String currency, BigDecimal amount, long expires) {}

    /**
     * Written only after a successful transfer, so blocked, cooled-down or failed attempts never
     * restart the cooldown.
     */
    private final Map<UUID, Long> lastPay = new ConcurrentHashMap<>();
    /**
     * A second large /pay before confirming overwrites the earlier entry, because put replaces by
     * sender UUID.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public PayCommand(JavaPlugin plugin, EconomyService eco, Messages msg, PlayerPrefs prefs) {
        this.plugin = plugin;
        this.eco = eco;
        this.msg = msg;
        this.prefs = prefs;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label,
                             String[] args) {
        if (!(sender instanceof Player player)) {
            msg.send(sender, "players-only");
            return true;
        }

        // One executor serves both commands, told apart by the registered command name, so aliases
        // still route correctly.
        if (cmd.getName().equalsIgnoreCase("paytoggle")) {
            PlayerPrefs.Prefs p = prefs.get(player.getUniqueId());
            // The flag is flipped on the returned prefs object, and changed() is signalled
            // afterwards; "paytoggle-off" means incoming payments are now blocked.
            p.paymentsBlocked = !p.paymentsBlocked;
            prefs.changed();
            msg.send(sender, p.paymentsBlocked ? "paytoggle-off" : "paytoggle-on");
            return true;
        }

        // Only an exact single "confirm" argument counts. remove runs before the expiry test, so
        // an expired entry is discarded as well and each confirmation can be used only once.
        if (args.length == 1 && args[0].equalsIgnoreCase("confirm")) {
            Pending pd = pending.remove(player.getUniqueId());
            if (pd == null || pd.expires < System.currentTimeMillis()) {
                msg.send(sender, "pay-nothing-to-confirm");
                return true;
            }
            // The stored currency id is resolved again; if it no longer resolves, the sender gets
            // the same reply as when nothing is pending.
            Currency c = eco.currency(pd.currency).orElse(null);
            if (c == null) {
                msg.send(sender, "pay-nothing-to-confirm");
                return true;
            }
            send(player, pd.target, c, pd.amount);
            return true;
        }

        if (args.length < 2) {
            msg.send(sender, "pay-usage");
            return true;
        }

        Currency c;
        // A third argument selects the currency; with two arguments the default currency is used.
        if (args.length >= 3) {
            Optional<Currency> found = eco.currency(args[2]);
            if (found.isEmpty()) {
                msg.send(sender, "unknown-currency", Messages.p("currency", args[2]));
                return true;
            }
            c = found.get();
        } else {
            c = eco.defaultCurrency();
        }
        if (!c.payable()) {
            msg.send(sender, "not-payable", Messages.p("currency", c.plural()));
            return true;
        }

        // This lookup can create an account for a cached offline player who has none yet.
        Optional<UUID> target = Targets.account(eco, args[0]);
        if (target.isEmpty()) {
            msg.send(sender, "player-not-found", Messages.p("player", args[0]));
            return true;
        }
        // Compared by UUID, so typing your own name in a different case is still caught.
        if (target.get().equals(player.getUniqueId())) {
            msg.send(sender, "pay-self");
            return true;
        }

        Optional<BigDecimal> amount = eco.parse(c.id(), args[1]);
        if (amount.isEmpty()) {
            msg.send(sender, "invalid-amount", Messages.p("input", args[1]));
            return true;
        }

        // With the default of 0, only a negative amount fails this check.
        BigDecimal min = number("pay.minimum", "0");
        if (amount.get().compareTo(min) < 0) {
            msg.send(sender, "pay-minimum", Messages.p("amount", eco.format(c.id(), min)));
            return true;
        }
        // A maximum of 0 or less disables the cap. For example, with a maximum of 1000, an amount
        // of 1500 is refused unless the sender has the nolimit permission.
        BigDecimal max = number("pay.maximum", "0");
        if (max.signum() > 0 && amount.get().compareTo(max) > 0
                && !player.hasPermission("botchedeconomy.pay.nolimit")) {
            msg.send(sender, "pay-maximum", Messages.p("amount", eco.format(c.id(), max)));
            return true;
        }

        // This early check lets the sender see their balance before any confirmation is stored.
        if (!eco.has(player.getUniqueId(), c.id(), amount.get())) {
            msg.send(sender, "insufficient-funds",
                    Messages.p("balance", eco.format(c.id(), eco.balance(player.getUniqueId(), c.id()))));
            return true;
        }

        BigDecimal confirmAbove = number("pay.confirm-above", "0");
        // The test uses >=, so an amount equal to the threshold also needs confirming. With
        // confirm-above 10000, 10000 prompts for confirmation and 9999.99 is sent at once.
        if (confirmAbove.signum() > 0 && amount.get().compareTo(confirmAbove) >= 0) {
            // The window is at least 5 seconds. secs * 1000L is computed as a long, so large
            // configured values cannot overflow int.
            int secs = Math.max(5, plugin.getConfig().getInt("pay.confirm-seconds", 20));
            pending.put(player.getUniqueId(), new Pending(target.get(), c.id(), amount.get(),
                    System.currentTimeMillis() + secs * 1000L));
            msg.send(sender, "pay-confirm",
                    Messages.p("amount", eco.format(c.id(), amount.get())),
                    Messages.p("player", Targets.name(eco, target.get())),
                    Messages.p("seconds", secs));
            return true;
        }
        send(player, target.get(), c, amount.get());
        return true;
    }

    /**
     * Order of checks: the recipient's block toggle, then the sender's cooldown, then the actual
     * transfer.
     */
    private void send(Player player, UUID target, Currency c, BigDecimal amount) {
        // peek can return null for a player with no stored prefs, and that case is treated as not
        // blocked.
        PlayerPrefs.Prefs tp = prefs.peek(target);
        String targetName = Targets.name(eco, target);
        if (tp != null && tp.paymentsBlocked && !player.hasPermission("botchedeconomy.pay.bypasstoggle")) {
            msg.send(player, "pay-blocked", Messages.p("player", targetName));
            return;
        }
        // A cooldown of 0 disables it. The remaining time is rounded up: with 30000 ms and 12500
        // elapsed, 17500 remains and (17500 + 999) / 1000 gives 18 seconds.
        long cooldownMs = plugin.getConfig().getLong("pay.cooldown-seconds", 0L) * 1000L;
        long now = System.currentTimeMillis();
        Long last = lastPay.get(player.getUniqueId());
        if (cooldownMs > 0 && last != null && now - last < cooldownMs
                && !player.hasPermission("botchedeconomy.pay.nocooldown")) {
            msg.send(player, "pay-cooldown",
                    Messages.p("seconds", (cooldownMs - (now - last) + 999L) / 1000L));
            return;
        }

        TransactionResult r = eco.transfer(player.getUniqueId(), target, c.id(), amount,
                "/pay " + player.getName() + " -> " + targetName);
        // Formats the amount the transfer result reports, not the amount that was requested.
        String formatted = eco.format(c.id(), r.amount());
        switch (r.status()) {
            case SUCCESS -> {
                lastPay.put(player.getUniqueId(), now);
                msg.send(player, "pay-sent", Messages.p("player", targetName),
                        Messages.p("amount", formatted),
                        Messages.p("balance", eco.format(c.id(), r.balance())));
                // getPlayer by UUID returns null when the recipient is offline, which selects the
                // away-summary branch.
                Player receiver = Bukkit.getPlayer(target);
                if (receiver != null) {
                    msg.send(receiver, "pay-received",
                            Messages.p("player", player.getName()),
                            Messages.p("amount", formatted),
                            Messages.p("balance", eco.format(c.id(), eco.balance(target, c.id()))));
                    sound(receiver);
                } else {
                    // get is used here, unlike peek, so there is a prefs entry to write into.
                    // merge sums the amounts per currency id, and awayPayments counts the
                    // transfers.
                    PlayerPrefs.Prefs away = prefs.get(target);
                    away.away.merge(c.id(), r.amount(), BigDecimal::add);
                    away.awayPayments++;
                    prefs.changed();
                    msg.send(player, "pay-sent-offline", Messages.p("player", targetName));
                }
            }
            case INSUFFICIENT_FUNDS -> msg.send(player, "insufficient-funds",
                    Messages.p("balance", eco.format(c.id(), r.balance())));
            case MAX_BALANCE -> msg.send(player, "target-max-balance", Messages.p("player", targetName));
            case CANCELLED -> msg.send(player, "transaction-cancelled");
            // Any other status is shown by its enum name as the reason.
            default -> msg.send(player, "transaction-failed", Messages.p("reason", r.status().name()));
        }
    }

    /** Welcome-back summary of payments received while the player was offline. */
    public void welcomeBack(Player p) {
        // A player with no prefs or no away totals gets nothing. Otherwise each currency is
        // formatted into one comma-joined line and the totals are cleared, so the summary appears
        // only once.
        PlayerPrefs.Prefs pr = prefs.peek(p.getUniqueId());
        if (pr == null || pr.away.isEmpty()) return;
        List<String> parts = new ArrayList<>();
        pr.away.forEach((cur, amt) -> parts.add(eco.format(cur, amt)));
        msg.send(p, "pay-while-away",
                Messages.p("amount", String.join(", ", parts)),
                Messages.p("count", pr.awayPayments));
        pr.away.clear();
        pr.awayPayments = 0;
        prefs.changed();
        sound(p);
    }

    private void sound(Player p) {
        // A blank value or "none" turns the sound off. The key is lowercased before playing, at
        // volume 0.6 and pitch 1.4.
        String s = plugin.getConfig().getString("pay.receive-sound", "entity.experience_orb.pickup");
        if (s == null || s.isBlank() || s.equalsIgnoreCase("none")) return;
        try {
            p.playSound(p.getLocation(), s.toLowerCase(Locale.ROOT), 0.6f, 1.4f);
        } catch (IllegalArgumentException ignored) {
            // invalid sound key in config
        }
    }

    /**
     * A non-numeric config value falls back to the default, so a malformed limit behaves like the
     * default.
     */
    private BigDecimal number(String path, String def) {
        try {
            return new BigDecimal(plugin.getConfig().getString(path, def));
        } catch (NumberFormatException e) {
            return new BigDecimal(def);
        }
    }

    /**
     * Clears only this command's in-memory state for a player; prefs, including away totals, are
     * left untouched.
     */
    public void forget(UUID id) {
        pending.remove(id);
        lastPay.remove(id);
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String label, String[] args) {
        // /paytoggle takes no arguments.
        if (cmd.getName().equalsIgnoreCase("paytoggle")) return List.of();
        if (args.length == 1) {
            List<String> out = Targets.accounts(eco, args[0]);
            if (sender instanceof Player p) {
                // The sender's own name is dropped. "confirm" goes first when an entry is pending,
                // even an expired one, and the typed prefix matches it.
                out.remove(p.getName());
                if (pending.containsKey(p.getUniqueId()) && "confirm".startsWith(args[0].toLowerCase(Locale.ROOT))) {
                    out.add(0, "confirm");
                }
            }
            return out;
        }
        if (args.length == 2) {
            // Sample amounts are offered only while the field is empty.
            return args[1].isEmpty() ? List.of("100", "1k", "10k") : List.of();
        }
        // Only payable currencies are suggested, because the command rejects the rest.
        if (args.length == 3) return Targets.currencies(eco, args[2], true);
        return List.of();
    }
}
