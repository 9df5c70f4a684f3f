/*
 * Serves %botchedeconomy_...% placeholders to PlaceholderAPI. Requests for players who are online
 * are passed to `Placeholders` with the lower-cased key. For offline players the key is parsed
 * here: it must start with balance or rank, may have an optional `_<currency>` segment and may end
 * with `_short` or `_raw`. It is answered from `EconomyService`.
 */
package com.ixvenix.economy.hook;

import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.board.Placeholders;
import com.ixvenix.economy.core.EconomyService;

import java.math.BigDecimal;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PlaceholderAPI expansion for {@code %botchedeconomy_...%}. Online players are
 * resolved by {@link Placeholders}; offline players get the
 * {@code balance[_<id>][_short|_raw]} and {@code rank[_<id>]} values only.
 */
public final class EconomyExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final EconomyService eco;
    private final Placeholders ph;

    public EconomyExpansion(JavaPlugin plugin, EconomyService eco, Placeholders ph) {
        this.plugin = plugin; this.eco = eco; this.ph = ph;
    }

    @Override public String getIdentifier() { return "botchedeconomy"; }
    @Override public String getAuthor() { return "Example Author"; }
    @Override public String getVersion() { return plugin.getPluginMeta().getVersion(); }
    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        String key = params.toLowerCase(Locale.ROOT);
        if (player instanceof Player online) return ph.value(online, key);
        // An OfflinePlayer handle may still belong to someone online; `getPlayer()` returns that
        // live Player so they get the full placeholder set.
        if (player != null && player.getPlayer() != null) return ph.value(player.getPlayer(), key);

        // Offline player: balance/rank only.
        if (player == null) return key.startsWith("top_") ? null : "";
        // Strips the prefix. For example, "balance_gems_short" leaves "_gems_short", the suffix
        // check leaves "_gems", and the underscore strip leaves "gems".
        String rest = key.startsWith("balance") ? key.substring(7)
                : key.startsWith("rank") ? key.substring(4) : null;
        if (rest == null) return "";
        boolean shortFmt = rest.endsWith("_short");
        boolean raw = rest.endsWith("_raw");
        if (shortFmt) rest = rest.substring(0, rest.length() - 6);
        else if (raw) rest = rest.substring(0, rest.length() - 4);
        if (rest.startsWith("_")) rest = rest.substring(1);
        // An empty remainder, as in plain "balance" or "rank", means the default currency. An
        // unknown currency id returns null.
        Currency c = rest.isEmpty() ? eco.defaultCurrency() : eco.currency(rest).orElse(null);
        if (c == null) return null;
        if (key.startsWith("rank")) {
            int r = eco.rank(player.getUniqueId(), c.id());
            // A negative rank from the service is shown as "-".
            return r < 0 ? "-" : String.valueOf(r);
        }
        BigDecimal b = eco.balance(player.getUniqueId(), c.id());
        // `_raw` gives the plain decimal string with no exponent; `_short` and the default use the
        // service's formatters.
        return raw ? b.toPlainString() : shortFmt ? eco.formatShort(c.id(), b) : eco.format(c.id(), b);
    }
}
