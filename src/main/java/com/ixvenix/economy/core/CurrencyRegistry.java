/*
 * Reads the "currencies" section of the plugin config into Currency records plus a matching
 * display Style for each. load checks every entry's id and numbers, skips bad ones with a warning
 * and clamps the rest into range. It adds a built-in currency when none survive, then resolves the
 * default and trims both maps down to that one currency. The resulting registry keeps the default
 * and both maps fixed, and lookups resolve ids case-insensitively against the lowercased keys.
 */
package com.ixvenix.economy.core;

import com.ixvenix.economy.api.Currency;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Loads and holds the configured currencies plus per-currency display style. The default is the
 * configured default-currency, or the first configured currency when that is not found.
 */
public final class CurrencyRegistry {

    private final Map<String, Currency> currencies;
    private final Map<String, Style> styles;
    private final Currency defaultCurrency;

    /** Per-currency display style. {amount} is the full number; {name} resolves plural/singular. */
    public record Style(String format, String shortFormat, String color) {}

    private CurrencyRegistry(Map<String, Currency> c, Map<String, Style> s, Currency def) {
        // Wrapped read-only so callers of all() cannot add or remove currencies.
        this.currencies = Collections.unmodifiableMap(c);
        this.styles = s;
        this.defaultCurrency = def;
    }

    /**
     * Entries are kept in config order; two keys that differ only in case lower to the same id,
     * and the later one replaces the earlier.
     */
    public static CurrencyRegistry load(FileConfiguration cfg, Logger log) {
        Map<String, Currency> map = new LinkedHashMap<>();
        Map<String, Style> styleMap = new LinkedHashMap<>();
        ConfigurationSection sec = cfg.getConfigurationSection("currencies");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                ConfigurationSection c = sec.getConfigurationSection(key);
                if (c == null) continue;
                String id = key.toLowerCase(Locale.ROOT);
                // The id check runs after lowercasing, so "Gems" is accepted as "gems" while
                // "gold-coins" is skipped.
                if (!id.matches("[a-z0-9_]+")) {
                    log.warning("Skipping currency '" + key + "': ids may only use a-z, 0-9 and _");
                    continue;
                }
                BigDecimal starting;
                BigDecimal max;
                try {
                    // Both values are read as strings so BigDecimal keeps exact config values; a
                    // non-numeric one skips the whole currency rather than using a default.
                    starting = new BigDecimal(c.getString("starting-balance", "0"));
                    max = new BigDecimal(c.getString("max-balance", "-1"));
                } catch (NumberFormatException e) {
                    log.warning("Skipping currency '" + key + "': starting-balance and max-balance must be numbers");
                    continue;
                }
                // Clamped to 0 to 8, so 12 becomes 8 and -1 becomes 0.
                int decimals = Math.max(0, Math.min(8, c.getInt("decimals", 2)));
                Currency cur = new Currency(
                        id,
                        IconFont.expandPlain(c.getString("singular", key)),
                        IconFont.expandPlain(c.getString("plural", key)),
                        IconFont.expandPlain(c.getString("symbol", "")),
                        decimals,
                        starting.max(BigDecimal.ZERO),
                        max.signum() < 0 ? null : max,
                        c.getBoolean("payable", true));
                String format = IconFont.expandPlain(c.getString("format", "{symbol}{amount}"));
                styleMap.put(id, new Style(
                        format,
                        IconFont.expandPlain(c.getString("short-format", format)),
                        c.getString("color", "<green>")));
                map.put(id, cur);
            }
        }
        if (map.isEmpty()) {
            // Fall back to a built-in currency rather than failing.
            log.warning("No currencies in config.yml, using a built-in 'coins' currency.");
            map.put("coins", new Currency("coins", "Coin", "Coins", "$", 2, BigDecimal.ZERO, null, true));
            styleMap.put("coins", new Style("{symbol}{amount}", "{symbol}{amount}", "<green>"));
        }
        String defId = cfg.getString("default-currency", "").toLowerCase(Locale.ROOT);
        // The fallback is evaluated eagerly; this is only possible because the step above
        // guarantees the map holds at least one entry.
        Currency def = map.getOrDefault(defId, map.values().iterator().next());

        // BotchedEconomy+ Lite runs a single currency; extra definitions are not loaded.
        if (map.size() > 1) {
            log.warning("BotchedEconomy+ Lite uses one currency ('" + def.id()
                    + "'). Skipped " + (map.size() - 1) + " more.");
            // Removing keys through keySet removes the entries from the map itself, leaving only
            // the default in both maps.
            map.keySet().retainAll(Set.of(def.id()));
            styleMap.keySet().retainAll(Set.of(def.id()));
        }

        // This also warns when default-currency is missing or blank, since the empty id never
        // matches a loaded one.
        if (!def.id().equals(defId)) {
            log.warning("default-currency '" + defId + "' not found, using '" + def.id() + "'.");
        }
        return new CurrencyRegistry(map, styleMap, def);
    }

    /** Resolve by id. A null/empty id means "the default currency". Returns null when unknown. */
    public Currency get(String id) {
        if (id == null || id.isEmpty()) return defaultCurrency;
        // Ids are lowercased to match the stored keys, so "COINS" finds "coins"; an unknown id
        // gives null, unlike the null or empty case above.
        return currencies.get(id.toLowerCase(Locale.ROOT));
    }

    public Currency defaultCurrency() {
        return defaultCurrency;
    }

    public Collection<Currency> all() {
        return currencies.values();
    }

    public Style style(Currency c) {
        // Any currency without a stored style gets the same style as the built-in fallback
        // currency.
        return styles.getOrDefault(c.id(), new Style("{symbol}{amount}", "{symbol}{amount}", "<green>"));
    }

    /** The full display template of a currency. */
    public String format(Currency c) {
        return style(c).format();
    }
}
