/*
 * The clan vaults' view of BotchedMobs clans. It keeps no reflection of its own: it asks the host's
 * SuiteHooks, which links BotchedMobs when the server starts and again whenever plugins enable or
 * reload, so enabled stays false until that link exists and turns true later without a restart.
 * Clans are read as ClanInfo snapshots (id, tag, name, owner); a null answer means no clan.
 */
package com.ixvenix.economy.vaults;

import com.ixvenix.economy.BotchedEconomyPlugin;
import com.ixvenix.economy.hook.SuiteHooks;

import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Static bridge to BotchedMobs clans through {@link SuiteHooks}. Every lookup returns null while
 * clans aren't reachable.
 */
final class ClanHook {

    /** One clan as the vault sees it; owner may be null, the rest never is. */
    record ClanInfo(String id, String tag, String name, UUID owner) {}

    private ClanHook() {}

    /** The host's link, looked up on each call so a relinked BotchedMobs is picked up. */
    private static SuiteHooks hooks() {
        return JavaPlugin.getPlugin(BotchedEconomyPlugin.class).hooks();
    }

    /** True while BotchedMobs clans can be reached, including the lookup by id. */
    static boolean enabled() {
        return hooks().hasClanIds();
    }

    /** The player's clan, or null when they have none. */
    static ClanInfo of(UUID player) {
        Object clan = hooks().clanOf(player);
        return clan == null ? null : info(String.valueOf(hooks().clanField(clan, "id")), clan);
    }

    /** The clan with this id, or null when it no longer exists, which the module reads as disbanded. */
    static ClanInfo byId(String id) {
        Object clan = hooks().clanById(id);
        return clan == null ? null : info(id, clan);
    }

    /** The player's rank in that clan, or null when they aren't in it. */
    static VRank rank(String id, UUID player) {
        Object clan = hooks().clanById(id);
        return clan == null ? null : VRank.parse(hooks().rankIn(clan, player));
    }

    /** Tag and name become text ("null" if unreadable) so callers can compare them safely. */
    private static ClanInfo info(String id, Object clan) {
        SuiteHooks h = hooks();
        Object owner = h.clanField(clan, "owner");
        return new ClanInfo(id, String.valueOf(h.clanField(clan, "tag")),
                String.valueOf(h.clanField(clan, "name")), owner instanceof UUID u ? u : null);
    }
}
