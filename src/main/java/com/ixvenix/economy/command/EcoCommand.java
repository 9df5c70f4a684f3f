/*
 * Runs the admin /eco command and its tab completion. onCommand checks the admin permission, takes
 * the first argument as the subcommand (lowercased, or "help" when there is none) and hands off to
 * a private handler. Each handler parses its own argument positions, resolves the account through
 * Targets and the currency through currencyArg, then calls EconomyService. Every single-player
 * balance change ends in report, which sends the success or failure message and may notify the
 * online target. History and stats read the ledger and totals inside async scheduler tasks.
 * onTabComplete offers suggestions for the same argument positions the handlers read.
 */
package com.ixvenix.economy.command;

import com.ixvenix.economy.BotchedEconomyPlugin;
import com.ixvenix.economy.api.TransactionResult;
import com.ixvenix.economy.core.EconomyService;
import com.ixvenix.economy.storage.JournalEntry;
import com.ixvenix.economy.util.Messages;
import com.ixvenix.economy.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /eco} — admin money management.
 *
 *   give|take|set <player> <amount> [currency]
 *   reset <player> [currency]      — back to starting balance
 *   giveall <amount> [currency]    — every online player
 *   history <player> [page]        — journal lines, 8 to a page
 *   stats                          — per-currency economy stats
 *   currencies                     — lists currencies + a sample format
 *   reload                         — config, messages, AND leaderboard boards
 */
public final class EcoCommand implements TabExecutor {

    /**
     * Used only to complete the first argument; "help" has no switch case of its own but reaches
     * the default branch, which sends the help list.
     */
    private static final List<String> SUBS = List.of("give", "take", "set", "reset",
            "giveall", "history", "stats", "currencies", "currency", "icons", "reload",
            "help", "upgrade", "bank");
    /**
     * Journal entries shown per page; with at most 160 entries read, history never has more than
     * 20 pages.
     */
    private static final int HISTORY_PAGE = 8;

    private final BotchedEconomyPlugin plugin;
    private final EconomyService eco;
    private final Messages msg;

    public EcoCommand(BotchedEconomyPlugin plugin, EconomyService eco, Messages msg) {
        this.plugin = plugin;
        this.eco = eco;
        this.msg = msg;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, String[] args) {
        // The single permission check covers every subcommand, including reload, bank and the
        // config-writing currency editor.
        if (!sender.hasPermission("botchedeconomy.admin")) {
            msg.send(sender, "no-permission");
            return true;
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so "GIVE"
        // always matches "give".
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "give", "take", "set" -> money(sender, sub, args);
            case "reset" -> reset(sender, args);
            case "giveall" -> giveAll(sender, args);
            case "history" -> history(sender, args);
            case "stats" -> stats(sender);
            case "currencies" -> currencies(sender);
            case "currency" -> editCurrency(sender, args);
            case "icons" -> icons(sender);
            // The currency and board counts are read after reloadEverything, so the reply reflects
            // the freshly loaded settings.
            case "reload" -> {
                plugin.reloadEverything();
                msg.send(sender, "reloaded", Messages.p("count", eco.currencies().size()),
                        Messages.p("boards", plugin.boards().settings().boards.size()));
            }
            case "upgrade" -> upgrade(sender);
            case "bank" -> bankSite(sender, args);
            default -> msg.sendList(sender, "eco-help");
        }
        // Always returns true, so Bukkit never prints the command's own usage text; handlers send
        // their usage messages themselves.
        return true;
    }

    /** {@code /eco bank install [here] [force] | move-to-hub | reload-map | remove} */
    private static final List<String> BANK_SUBS = List.of("info", "install", "move-to-hub", "reload-map", "remove");

    private void bankSite(CommandSender sender, String[] args) {
        com.ixvenix.economy.bank.site.BankSite site = plugin.bankSite();
        // With no second argument the bank subcommand defaults to info.
        String op = args.length < 2 ? "info" : args[1].toLowerCase(Locale.ROOT);
        // "force" is detected at any position, so "/eco bank install here force" and "/eco bank
        // move-to-hub force" both set it.
        boolean force = java.util.Arrays.stream(args).anyMatch(a -> a.equalsIgnoreCase("force"));
        switch (op) {
            case "install" -> {
                // "here" counts only as the third argument; in "/eco bank install force here"
                // args[2] is "force", so the install takes the non-here path.
                boolean here = args.length >= 3 && args[2].equalsIgnoreCase("here");
                if (here) {
                    // Placing at the sender's position needs a real player; console or command
                    // blocks get a refusal.
                    if (!(sender instanceof org.bukkit.entity.Player p)) {
                        tell(sender, "<red>Stand where the entrance should be, in game.");
                        return;
                    }
                    tell(sender, "<gray>Checking the space (116 x 64 x 116 blocks)...");
                    site.installHere(p, force);
                } else {
                    // Without "here", the install goes through plugin.refreshBankSite instead of a
                    // BankSite method.
                    plugin.refreshBankSite(sender);
                }
            }
            case "move-to-hub" -> site.moveToHub(sender, force);
            // "rebuild" is accepted as an alias even though tab completion offers only
            // "reload-map".
            case "reload-map", "rebuild" -> site.rebuild(sender);
            case "remove" -> {
                // Remove acts as a two-step confirmation: without "force" the command only warns
                // and changes nothing.
                if (!force) {
                    tell(sender, "<yellow>This clears the bank building. Players' money stays safe. "
                            + "Type <white>/eco bank remove force</white> to do it.");
                    return;
                }
                site.remove(sender);
            }
            case "info" -> {
                site.info().forEach(l -> tell(sender, l));
                tell(sender, "<gray>/eco bank install [here] [force] | move-to-hub [force] | reload-map | remove");
            }
            default -> tell(sender, "<red>Usage: /eco bank info | install [here] [force] | move-to-hub [force] | reload-map | remove");
        }
    }

    /**
     * Text.mini parses the tag markup, so strings passed here may carry colour tags such as <red>.
     */
    private static void tell(CommandSender s, String mini) {
        s.sendMessage(Text.mini(mini));
    }

    private void upgrade(CommandSender sender) {
        sender.sendMessage(Text.mini("<gold><bold>BotchedEconomy+ Lite</bold> <gray>is free. Thanks for using it."));
    }

    // ---- currency argument -----------------------------------------------------

    /** Resolves an optional trailing currency id, defaulting to the default. {@code Optional.empty()} on unknown. */
    private java.util.Optional<com.ixvenix.economy.api.Currency> currencyArg(
            CommandSender sender, String[] args, int index) {
        // A missing argument falls back to the default currency without a message. An unknown id
        // sends unknown-currency and returns empty, so callers only need to return.
        if (args.length <= index) return java.util.Optional.of(eco.defaultCurrency());
        java.util.Optional<com.ixvenix.economy.api.Currency> c = eco.currency(args[index]);
        if (c.isEmpty()) msg.send(sender, "unknown-currency", Messages.p("currency", args[index]));
        return c;
    }

    // ---- amount commands -------------------------------------------------------

    private void money(CommandSender sender, String sub, String[] args) {
        // Needs the subcommand, the player and the amount; the currency at index 3 is optional.
        if (args.length < 3) {
            msg.send(sender, "eco-usage");
            return;
        }
        // The currency is resolved before the player, so a bad currency id is reported even when
        // the player name is also wrong.
        java.util.Optional<com.ixvenix.economy.api.Currency> c = currencyArg(sender, args, 3);
        if (c.isEmpty()) return;
        com.ixvenix.economy.api.Currency cur = c.get();

        java.util.Optional<UUID> target = Targets.account(eco, args[1]);
        if (target.isEmpty()) {
            msg.send(sender, "player-not-found", Messages.p("player", args[1]));
            return;
        }
        // "/eco set <player> 0" is taken as zero directly instead of going through parse.
        var amount = sub.equals("set") && args[2].trim().matches("0+(\\.0+)?")
                ? java.util.Optional.of(java.math.BigDecimal.ZERO)
                : eco.parse(cur.id(), args[2]);
        // Parsing uses the chosen currency's id, so the same text can be valid for one currency
        // and rejected for another.
        if (amount.isEmpty()) {
            msg.send(sender, "invalid-amount", Messages.p("input", args[2]));
            return;
        }

        // The reason records the subcommand and the sender's name with the transaction.
        String reason = "/eco " + sub + " by " + sender.getName();
        // Only give, take and set reach this method, so the default branch is always "set".
        TransactionResult result = switch (sub) {
            case "give" -> eco.deposit(target.get(), cur.id(), amount.get(), reason);
            case "take" -> eco.withdraw(target.get(), cur.id(), amount.get(), reason);
            default -> eco.set(target.get(), cur.id(), amount.get(), reason);
        };
        report(sender, sub, target.get(), cur, amount.get(), result);
    }

    /**
     * The amount is read from args[1] and the optional currency from args[2].
     */
    private void giveAll(CommandSender sender, String[] args) {
        if (args.length < 2) {
            msg.send(sender, "eco-usage");
            return;
        }
        java.util.Optional<com.ixvenix.economy.api.Currency> c = currencyArg(sender, args, 2);
        if (c.isEmpty()) return;
        com.ixvenix.economy.api.Currency cur = c.get();
        // Parsed once, so every online player receives the identical BigDecimal.
        var amount = eco.parse(cur.id(), args[1]);
        if (amount.isEmpty()) {
            msg.send(sender, "invalid-amount", Messages.p("input", args[1]));
            return;
        }
        // Counts only successful deposits; failed ones, for example at a max balance, are skipped
        // without a per-player report.
        int count = 0;
        for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
            TransactionResult r = eco.deposit(p.getUniqueId(), cur.id(), amount.get(),
                    "/eco giveall by " + sender.getName());
            if (r.success()) {
                count++;
                // Checked for each player, defaulting to true when the key is absent.
                if (plugin.getConfig().getBoolean("notify-admin-changes", true)) {
                    msg.send(p, "eco-giveall-notify", Messages.p("amount", eco.format(cur.id(), amount.get())));
                }
            }
        }
        msg.send(sender, "eco-giveall",
                Messages.p("amount", eco.format(cur.id(), amount.get())), Messages.p("count", count));
    }

    /**
     * Without a currency argument every currency is reset, and report runs once per currency.
     */
    private void reset(CommandSender sender, String[] args) {
        if (args.length < 2) {
            msg.send(sender, "eco-usage");
            return;
        }
        java.util.Optional<UUID> target = Targets.account(eco, args[1]);
        if (target.isEmpty()) {
            msg.send(sender, "player-not-found", Messages.p("player", args[1]));
            return;
        }
        List<com.ixvenix.economy.api.Currency> which;
        if (args.length >= 3) {
            // Only reached when a third argument exists, so currencyArg's default-currency
            // fallback never applies here.
            java.util.Optional<com.ixvenix.economy.api.Currency> c = currencyArg(sender, args, 2);
            if (c.isEmpty()) return;
            which = List.of(c.get());
        } else {
            // List.copyOf takes a snapshot, so the loop iterates a fixed list of currencies.
            which = List.copyOf(eco.currencies());
        }
        for (com.ixvenix.economy.api.Currency cur : which) {
            // Reset is a set to the currency's starting balance, reported under the "set" key.
            TransactionResult r = eco.set(target.get(), cur.id(), cur.starting(),
                    "/eco reset by " + sender.getName());
            report(sender, "set", target.get(), cur, cur.starting(), r);
        }
    }

    private void report(CommandSender sender, String sub, UUID target,
                        com.ixvenix.economy.api.Currency cur,
                        java.math.BigDecimal amount, TransactionResult r) {
        // The display name is looked up once and used in both the success and failure messages.
        String name = Targets.name(eco, target);
        if (r.success()) {
            // The message key is built from sub, so give/take/set map to eco-give, eco-take and
            // eco-set, and reset reuses eco-set.
            msg.send(sender, "eco-" + sub, Messages.p("player", name),
                    Messages.p("amount", eco.format(cur.id(), amount)),
                    Messages.p("balance", eco.format(cur.id(), r.balance())));
            org.bukkit.entity.Player online = Bukkit.getPlayer(target);
            // An admin changing their own balance is the same object as sender and so gets only
            // the admin message, not a second notification.
            if (online != null && online != sender
                    && plugin.getConfig().getBoolean("notify-admin-changes", true)) {
                msg.send(online, "eco-notify",
                        Messages.p("balance", eco.format(cur.id(), r.balance())),
                        Messages.p("currency", cur.plural()));
            }
        } else {
            // Insufficient funds, max balance and cancellation get their own messages; any other
            // status is reported by its enum name.
            switch (r.status()) {
                case INSUFFICIENT_FUNDS -> msg.send(sender, "eco-not-enough",
                        Messages.p("player", name), Messages.p("balance", eco.format(cur.id(), r.balance())));
                case MAX_BALANCE -> msg.send(sender, "target-max-balance", Messages.p("player", name));
                case CANCELLED -> msg.send(sender, "transaction-cancelled");
                default -> msg.send(sender, "transaction-failed", Messages.p("reason", r.status().name()));
            }
        }
    }

    // ---- journal -----------------------------------------------------------------

    private void history(CommandSender sender, String[] args) {
        if (args.length < 2) {
            msg.send(sender, "eco-usage");
            return;
        }
        java.util.Optional<UUID> target = Targets.account(eco, args[1]);
        if (target.isEmpty()) {
            msg.send(sender, "player-not-found", Messages.p("player", args[1]));
            return;
        }
        int page;
        try {
            // Page is clamped to at least 1, and anything that is not a number falls back to page
            // 1.
            page = args.length >= 3 ? Math.max(1, Integer.parseInt(args[2])) : 1;
        } catch (NumberFormatException e) {
            page = 1;
        }
        // The lambda needs an effectively final copy, because page is assigned in more than one
        // branch.
        final int pg = page;
        // The name is resolved on the calling thread before the async task starts.
        String name = Targets.name(eco, target.get());
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<JournalEntry> all;
            try {
                // Reads at most 160 entries, in the order the ledger returns them; a read failure
                // is reported and ends the task.
                all = eco.ledger().history(target.get(), 160);
            } catch (java.io.IOException e) {
                msg.send(sender, "transaction-failed", Messages.p("reason", "could not read history"));
                return;
            }
            // Ceiling division, at least one page: 17 entries give (17+7)/8 = 3 pages, and 0
            // entries give 1.
            int pages = Math.max(1, (all.size() + HISTORY_PAGE - 1) / HISTORY_PAGE);
            // A page past the end shows the last one, so page 9 of 3 shows page 3.
            int shown = Math.min(pg, pages);
            msg.send(sender, "history-header", Messages.p("player", name),
                    Messages.p("page", shown), Messages.p("pages", pages));
            // The header is sent before the empty check, so an empty history still shows "page 1
            // of 1".
            if (all.isEmpty()) {
                msg.sendRaw(sender, "history-empty");
                return;
            }
            // The date pattern is read from config on every call, defaulting to "MMM d HH:mm".
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat(
                    plugin.getConfig().getString("history-date-format", "MMM d HH:mm"));
            // Slices one page: page 3 of 17 entries covers indices 16 to 17, which is one entry.
            for (JournalEntry e : all.subList((shown - 1) * HISTORY_PAGE,
                    Math.min(shown * HISTORY_PAGE, all.size()))) {
                // A zero delta counts as a plus line.
                boolean plus = e.delta().signum() >= 0;
                msg.sendRaw(sender, plus ? "history-line-plus" : "history-line-minus",
                        Messages.p("time", fmt.format(new java.util.Date(e.time()))),
                        Messages.p("type", e.kind()),
                        Messages.p("change", (plus ? "+" : "-") + eco.format(e.currency(), e.delta().abs())),
                        Messages.p("balance", eco.format(e.currency(), e.after())),
                        Messages.p("reason", e.reason()));
            }
        });
    }

    // ---- stats / currencies --------------------------------------------------------

    private void stats(CommandSender sender) {
        // Totals, counts and the top entry are gathered inside an async task instead of on the
        // calling thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            msg.send(sender, "stats-header", Messages.p("accounts", eco.accountCount()),
                    Messages.p("seq", eco.ledger().currentSeq()));
            for (com.ixvenix.economy.api.Currency c : eco.currencies()) {
                java.math.BigDecimal total = eco.circulation(c.id());
                int ranked = eco.rankedCount(c.id());
                // The average keeps the currency's decimal places and rounds down: 1000 over 3
                // ranked with 2 decimals gives 333.33. When nothing is ranked, the average is zero
                // and no division happens.
                java.math.BigDecimal avg = ranked == 0 ? java.math.BigDecimal.ZERO
                        : total.divide(java.math.BigDecimal.valueOf(ranked), c.decimals(),
                        java.math.RoundingMode.DOWN);
                // Index 0 of the cached top list is the richest account; "-" is shown when that
                // list has no entry.
                String richest = eco.cachedTop(c.id(), 0)
                        .map(e -> e.name() + " (" + eco.format(c.id(), e.balance()) + ")")
                        .orElse("-");
                msg.sendRaw(sender, "stats-line", Messages.p("currency", c.plural()),
                        Messages.p("total", eco.format(c.id(), total)),
                        Messages.p("average", eco.format(c.id(), avg)),
                        Messages.p("richest", richest));
            }
        });
    }

    private void currencies(CommandSender sender) {
        msg.send(sender, "currencies-header");
        for (com.ixvenix.economy.api.Currency c : eco.currencies()) {
            // Fixed sample amounts, 1234.5 and 1234567, show each currency's full and short
            // formats side by side.
            msg.sendRaw(sender, "currencies-line",
                    Messages.p("id", c.id()), Messages.p("name", c.plural()),
                    Messages.p("example", eco.format(c.id(), new java.math.BigDecimal("1234.5"))),
                    Messages.p("short", eco.formatShort(c.id(), new java.math.BigDecimal("1234567"))),
                    Messages.p("starting", eco.format(c.id(), c.starting())),
                    Messages.p("max", c.max() == null ? "none" : eco.format(c.id(), c.max())),
                    Messages.p("payable", c.payable() ? "yes" : "no"),
                    Messages.p("default", c.equals(eco.defaultCurrency()) ? " (default)" : ""));
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String label, String[] args) {
        // Without the permission nothing is suggested, matching onCommand's refusal.
        if (!sender.hasPermission("botchedeconomy.admin")) return List.of();
        if (args.length == 1) return Targets.filter(SUBS, args[0]);
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("bank")) {
            // For bank, the second argument completes the bank ops, the third after install offers
            // here or force, and any later position offers force.
            if (args.length == 2) return Targets.filter(BANK_SUBS, args[1]);
            if (args.length == 3 && args[1].equalsIgnoreCase("install"))
                return Targets.filter(List.of("here", "force"), args[2]);
            if (args.length >= 3) return Targets.filter(List.of("force"), args[args.length - 1]);
            return List.of();
        }
        boolean money = sub.equals("give") || sub.equals("take") || sub.equals("set");
        // Positions follow the handlers: player at index 1, currency at index 2 for reset and
        // giveall, and at index 3 for give, take and set.
        if (args.length == 2 && (money || sub.equals("reset") || sub.equals("history"))) {
            return Targets.accounts(eco, args[1]);
        }
        if (args.length == 3 && (sub.equals("reset") || sub.equals("giveall"))) {
            return Targets.currencies(eco, args[2], false);
        }
        if (args.length == 4 && money) return Targets.currencies(eco, args[3], false);
        if (sub.equals("currency")) {
            if (args.length == 2) return Targets.currencies(eco, args[1], false);
            if (args.length == 3) return Targets.filter(CURRENCY_FIELDS, args[2]);
            // Symbol suggestions list every loaded icon as ":name:", then a few literal characters
            // and "none".
            if (args.length == 4 && args[2].equalsIgnoreCase("symbol")) {
                List<String> icons = new ArrayList<>();
                com.ixvenix.economy.core.IconFont.glyphs().keySet()
                        .forEach(n -> icons.add(":" + n + ":"));
                icons.addAll(List.of("$", "★", "⛃", "♦", "none"));
                return Targets.filter(icons, args[3]);
            }
        }
        return List.of();
    }

    // ---- /eco currency (in-game currency editor) ----------------------------------

    /** What you can change on a currency from chat. */
    private static final List<String> CURRENCY_FIELDS = List.of(
            "symbol", "singular", "plural", "format", "short-format", "color");

    /**
     * {@code /eco currency <id> <field> <value...>} — writes straight to
     * config.yml. Symbols accept icon names (":coin:"), raw glyph characters,
     * or any text; {@code none} clears a symbol. Formats must keep
     * {@code {amount}}.
     */
    private void editCurrency(CommandSender sender, String[] args) {
        // Fewer than four arguments prints usage and examples, since a field and a value are both
        // required.
        if (args.length < 4) {
            sender.sendMessage(Text.mini("<gray>Usage: <yellow>/eco currency <id> "
                    + "<symbol|singular|plural|format|short-format|color> <text>"));
            sender.sendMessage(Text.mini("<gray>Examples: <white>/eco currency coins symbol "
                    + ":coin:</white>, <white>/eco currency coins plural Botch Bucks</white>, "
                    + "<white>/eco currency gems format {amount} :gem:"));
            sender.sendMessage(Text.mini("<gray>Icons: <white>/eco icons</white>. "
                    + "Use <white>none</white> to clear a symbol."));
            return;
        }
        String id = args[1].toLowerCase(Locale.ROOT);
        // Existence is checked against the config section, because the edit writes straight to
        // that section.
        if (plugin.getConfig().getConfigurationSection("currencies." + id) == null) {
            msg.send(sender, "unknown-currency", Messages.p("currency", id));
            return;
        }
        String field = args[2].toLowerCase(Locale.ROOT);
        if (!CURRENCY_FIELDS.contains(field)) {
            sender.sendMessage(Text.mini("<red>Pick one of: " + String.join(", ", CURRENCY_FIELDS)));
            return;
        }
        // The remaining arguments are joined with single spaces, so "/eco currency coins plural
        // Botch Bucks" stores "Botch Bucks".
        String value = String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length));
        // "none" becomes an empty string for any field and any letter case, not only for symbol.
        if (value.equalsIgnoreCase("none")) value = "";
        // Runs after the none mapping, so "none" is rejected for format and short-format because
        // the empty string has no {amount}.
        if ((field.equals("format") || field.equals("short-format")) && !value.contains("{amount}")) {
            sender.sendMessage(Text.mini("<red>A format needs {amount} in it, e.g. "
                    + "<white>{symbol}{amount}</white> or <white>{amount} {name}"));
            return;
        }
        // Checked on the joined value: 64 characters are accepted and 65 are refused.
        if (value.length() > 64) {
            sender.sendMessage(Text.mini("<red>Keep it under 64 characters."));
            return;
        }
        plugin.getConfig().set("currencies." + id + "." + field, value);
        // The file is saved before the reload; if a reload reads config.yml from disk, swapping
        // the order would drop the change.
        plugin.saveConfig();
        plugin.reloadEverything();
        // Show the result with the real glyph.
        java.math.BigDecimal sample = new java.math.BigDecimal("1234.5");
        // Formatted after the reload, so the sample shows the new setting, with icon names turned
        // into glyph components.
        sender.sendMessage(Text.mini("<green>Saved. " + id + " now looks like: <reset>")
                .append(com.ixvenix.economy.core.IconFont.component(eco.format(id, sample))));
    }

    /** {@code /eco icons} — every loaded icon with its glyph and name. */
    private void icons(CommandSender sender) {
        // Maps each icon name to its glyph character.
        var g = com.ixvenix.economy.core.IconFont.glyphs();
        // An empty map means no icons are loaded, so the sender gets a hint and no list.
        if (g.isEmpty()) {
            sender.sendMessage(Text.mini("<gray>No icons loaded. Put PNG files in "
                    + "plugins/BotchedEconomy/icons/ and run /eco reload."));
            return;
        }
        sender.sendMessage(Text.mini("<gold>Currency icons</gold> "
                + "<dark_gray>(players need the server resource pack to see them)"));
        net.kyori.adventure.text.TextComponent.Builder line = net.kyori.adventure.text.Component.text();
        // Each icon adds its glyph in white and its ":name:" in gray. Clicking the name suggests a
        // symbol edit for whichever currency is the default right now.
        g.forEach((name, c) -> line
                .append(net.kyori.adventure.text.Component.text(c + " ",
                        net.kyori.adventure.text.format.NamedTextColor.WHITE))
                // Click a name and it lands in your chat box, ready to use.
                .append(net.kyori.adventure.text.Component.text(":" + name + ":   ",
                        net.kyori.adventure.text.format.NamedTextColor.GRAY)
                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.suggestCommand(
                                "/eco currency " + eco.defaultCurrency().id() + " symbol :" + name + ":"))));
        // All icons go out as one chat component.
        sender.sendMessage(line.build());
        sender.sendMessage(Text.mini("<gray>Click a name to use it as the default currency's symbol."));
    }
}
