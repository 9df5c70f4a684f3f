/*
 * Shows a paged leaderboard of balances for one currency. onCommand parses the currency and page
 * on the calling thread. It then does the ranking query and sends all messages inside an
 * asynchronous scheduler task. The full ranking is fetched once and sliced in memory into pages
 * whose size comes from the plugin config. Player senders also see their own rank beneath the
 * page.
 */
package com.ixvenix.economy.command;

import com.ixvenix.economy.api.BalanceEntry;
import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.core.EconomyService;
import com.ixvenix.economy.util.Messages;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/** {@code /baltop [currency] [page]} — leaderboard. Queried asynchronously. */
public final class BaltopCommand implements TabExecutor {

    private final JavaPlugin plugin;
    private final EconomyService eco;
    private final Messages msg;

    public BaltopCommand(JavaPlugin plugin, EconomyService eco, Messages msg) {
        this.plugin = plugin;
        this.eco = eco;
        this.msg = msg;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, String[] args) {
        Currency c = eco.defaultCurrency();
        int page = 1;
        // Arguments may come in any order. Each one that names a currency replaces the current
        // choice, so the last one wins. Any other argument must be an integer page, and values
        // below 1 are raised to 1. Anything else reports an unknown currency and stops.
        for (String arg : args) {
            var found = eco.currency(arg);
            if (found.isPresent()) {
                c = found.get();
            } else {
                try {
                    page = Math.max(1, Integer.parseInt(arg));
                } catch (NumberFormatException e) {
                    msg.send(sender, "unknown-currency", Messages.p("currency", arg));
                    return true;
                }
            }
        }

        final Currency cur = c;
        final int pg = page;
        // The page size is read from config, defaults to 10 and is kept at least 1, which keeps
        // the division below from dividing by zero.
        final int size = Math.max(1, plugin.getConfig().getInt("baltop.page-size", 10));

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Every entry is requested from offset 0 so the page count and slicing can be worked
            // out locally.
            List<BalanceEntry> all = eco.top(cur.id(), 0, Integer.MAX_VALUE);
            int total = all.size();
            // Ceiling division with a floor of 1. With 23 entries and size 10 there are 3 pages,
            // and a request for page 5 shows page 3, from 20, rows 20 to 23.
            int pages = Math.max(1, (total + size - 1) / size);
            int shown = Math.min(pg, pages);
            int from = (shown - 1) * size;
            // With no entries, from is 0 and the slice is empty, so only the header and the empty
            // message are sent.
            List<BalanceEntry> rows = all.subList(Math.min(from, total), Math.min(from + size, total));

            msg.send(sender, "baltop-header",
                    Messages.p("currency", cur.plural()),
                    Messages.p("page", shown),
                    Messages.p("pages", pages));
            if (rows.isEmpty()) msg.sendRaw(sender, "baltop-empty");

            // Numbering starts at the page offset, so ranks continue across pages.
            int rank = from;
            for (BalanceEntry entry : rows) {
                rank++;
                // the top three ranks use their own message keys when configured
                String key = rank <= 3 ? "baltop-line-" + rank : "baltop-line";
                // A top-three line falls back to the generic key when its own message is not
                // configured.
                if (msg.raw(key).isEmpty()) key = "baltop-line";
                msg.sendRaw(sender, key,
                        Messages.p("rank", rank),
                        Messages.p("player", entry.name()),
                        Messages.p("balance", eco.format(cur.id(), entry.balance())));
            }

            if (shown < pages) {
                // The hint repeats the currency id so the next page stays on the same leaderboard.
                msg.sendRaw(sender, "baltop-next", Messages.p("command",
                        "/" + label + " " + cur.id() + " " + (shown + 1)));
            }
            if (sender instanceof Player pl) {
                int mine = eco.rank(pl.getUniqueId(), cur.id());
                // Only a positive rank is shown, so senders the service does not rank see no
                // personal line.
                if (mine > 0) {
                    msg.sendRaw(sender, "baltop-you", Messages.p("rank", mine),
                            Messages.p("balance", eco.format(cur.id(), eco.balance(pl.getUniqueId(), cur.id()))));
                }
            }
        });
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String label, String[] args) {
        return args.length == 1 ? Targets.currencies(eco, args[0], false) : List.of();
    }
}
