/*
 * Static helpers shared by the money commands for resolving targets and building tab completions.
 * account tries an online player with an account first, then the economy's saved names, then the
 * server's offline-player cache; for a cached player who has played before, it creates an account
 * on the spot. The completion helpers match prefixes without regard to case and return mutable
 * lists that keep each entry's original casing.
 */
package com.ixvenix.economy.command;

import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.core.EconomyService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Shared target resolution for the money commands. Resolution order is online player,
 * the economy's own account names, then the offline-player cache, which creates an
 * account for a known player that has none yet.
 */
final class Targets {

    private Targets() {}

    static Optional<UUID> account(EconomyService eco, String name) {
        Player online = Bukkit.getPlayerExact(name);
        // An online player only counts if they already hold an account; otherwise resolution falls
        // through to the saved names.
        if (online != null && eco.hasAccount(online.getUniqueId())) return Optional.of(online.getUniqueId());
        Optional<UUID> saved = eco.findAccount(name);
        if (saved.isPresent()) return saved;
        // Only the local cache is consulted, so an unknown name never triggers a remote profile
        // lookup.
        OfflinePlayer known = Bukkit.getOfflinePlayerIfCached(name);
        if (known != null && known.getName() != null && known.hasPlayedBefore()) {
            eco.createAccount(known.getUniqueId(), known.getName());
            // Checked again after createAccount, and an account is returned only if it now exists.
            if (eco.hasAccount(known.getUniqueId())) return Optional.of(known.getUniqueId());
        }
        return Optional.empty();
    }

    /** Display name for an account, falling back to the UUID. */
    static String name(EconomyService eco, UUID id) {
        // The UUID string is shown when the economy has no name stored for the account.
        return eco.accountName(id).orElse(id.toString());
    }

    // -------------------------------------------------------------------------
    // Tab completion shared across commands.
    // -------------------------------------------------------------------------

    /** Online players whose names start with {@code prefix}. */
    static List<String> players(String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player pl : Bukkit.getOnlinePlayers()) {
            if (pl.getName().toLowerCase(Locale.ROOT).startsWith(p)) out.add(pl.getName());
        }
        return out;
    }

    /** Online players, plus known accounts starting with {@code prefix}, for offline targets. */
    static List<String> accounts(EconomyService eco, String prefix) {
        // Saved account names are searched only once two characters are typed, capped at 20.
        // contains is case-sensitive, so only an exact duplicate of an online name is skipped.
        List<String> out = players(prefix);
        if (prefix.length() >= 2) {
            for (String n : eco.namesStartingWith(prefix, 20)) {
                if (!out.contains(n)) out.add(n);
            }
        }
        return out;
    }

    /** Currency ids matching {@code prefix}; payable-only for {@code /pay}. */
    static List<String> currencies(EconomyService eco, String prefix, boolean payableOnly) {
        // The prefix is lowercased, and payableOnly drops currencies that /pay would refuse.
        String p = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Currency c : eco.currencies()) {
            if (payableOnly && !c.payable()) continue;
            if (c.id().startsWith(p)) out.add(c.id());
        }
        return out;
    }

    /** Filters an option list by typed prefix, ignoring case. */
    static List<String> filter(List<String> options, String prefix) {
        // An empty prefix keeps every option.
        String p = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        }
        return out;
    }
}
