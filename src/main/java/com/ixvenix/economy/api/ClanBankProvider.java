/*
 * Describes an optional service that a separate clan plugin registers to expose a shared clan
 * vault. The bank reaches it through the static find() and must cope with it being absent. The
 * info call gathers, as display-ready strings, everything the clan page shows. deposit and
 * withdraw take the amount as raw text, so parsing and validation stay with the provider.
 */
package com.ixvenix.economy.api;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The optional clan-vault service, served by a clan plugin (BotchedMobs). With no clan plugin this
 * service is simply absent.
 */
public interface ClanBankProvider {

    /** The registered provider, or empty when none is registered. */
    static Optional<ClanBankProvider> find() {
        RegisteredServiceProvider<ClanBankProvider> rsp =
                Bukkit.getServicesManager().getRegistration(ClanBankProvider.class);
        // A missing registration comes back as an empty Optional, never as null or an exception,
        // so callers branch on isEmpty().
        return rsp == null ? Optional.empty() : Optional.of(rsp.getProvider());
    }

    /**
     * Everything the bank's clan page needs for a player, in one call:
     * {@code tag, name, rank, balance, canDeposit, canWithdraw, withdrawLeft, recent, members}.
     */
    Optional<Info> info(Player player);

    /** Deposit {@code amount} from the player's wallet into their clan vault. */
    boolean deposit(Player player, String amount);

    /** Withdraw {@code amount} from their clan vault into their wallet. */
    boolean withdraw(Player player, String amount);

    /** The clan page data. */
    record Info(String tag, String name, String rank, String balance,
                boolean canDeposit, boolean canWithdraw, String withdrawLeft,
                List<String> recent, int members) {}
}
