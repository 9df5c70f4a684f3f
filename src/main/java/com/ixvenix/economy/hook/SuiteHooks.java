/*
 * Reaches optional companion plugins only through reflection. `refresh` looks each plugin up and
 * caches the Method and Field handles its placeholders need, setting the plugin reference only
 * after every required handle resolves. Each public getter first checks that reference, returning
 * null or -1 when unlinked. Any reflective error is routed to `fail`, which logs once. Call
 * `refresh` again after plugins enable or reload, because the cached handles belong to the plugin
 * instance seen at that time.
 */
package com.ixvenix.economy.hook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Soft link to BotchedSkills and BotchedMobs, resolved reflectively so the
 * plugin still boots on a server that lacks them.
 */
public final class SuiteHooks {

    private final Logger log;
    /**
     * Set on the first failure and never reset, even by `refresh`. Only one failure warning is
     * logged for the life of this object.
     */
    private boolean warned;

    /** BotchedSkills: {@code data().get(uuid)}, {@code skills().all()/get(id)}. */
    private Plugin skills;
    private Method skillsData, skillsManager;
    private Method dataGet, skillAll, skillGet, pdLevel, pdPrestige;
    private Field skillId, skillName, skillMax;

    /** BotchedMobs: {@code clans().of(uuid)}, {@code dungeons().of(player)}. */
    private Plugin mobs;
    private Method mobsClans, mobsDungeons, clansOf, dungeonOf;
    private Method clanRank, clanOnline;
    /** Optional {@code clans().get(id)}, for the clan vaults; null when BotchedMobs lacks it. */
    private Method clansGet;

    public SuiteHooks(Logger log) {
        this.log = log;
    }

    /** Re-resolve the optional plugins. */
    public void refresh() {
        hookSkills();
        hookMobs();
    }

    public boolean hasSkills() { return skills != null; }
    public boolean hasMobs() { return mobs != null; }

    private void hookSkills() {
        // Cleared first so that a missing, disabled or failed plugin leaves the skill placeholders
        // off. The old handles stay but are never used while this is null.
        skills = null;
        Plugin p = Bukkit.getPluginManager().getPlugin("BotchedSkills");
        if (p == null || !p.isEnabled()) return;
        try {
            skillsData = p.getClass().getMethod("data");
            skillsManager = p.getClass().getMethod("skills");
            Object data = skillsData.invoke(p), mgr = skillsManager.invoke(p);
            dataGet = data.getClass().getMethod("get", UUID.class);
            skillAll = mgr.getClass().getMethod("all");
            skillGet = mgr.getClass().getMethod("get", String.class);

            ClassLoader cl = p.getClass().getClassLoader();
            // Loads the class through the plugin's own class loader without initialising it, since
            // this plugin cannot see that class directly.
            Class<?> pd = Class.forName("com.ixvenix.botchedskills.data.PlayerData", false, cl);
            Class<?> sk = Class.forName("com.ixvenix.botchedskills.skill.Skill", false, cl);
            pdLevel = pd.getMethod("level", String.class);
            pdPrestige = pd.getMethod("prestige", String.class);
            skillId = sk.getField("id");
            skillName = sk.getField("displayName");
            // maxLevel is optional; when it is null, levels are reported uncapped.
            try { skillMax = sk.getField("maxLevel"); } catch (NoSuchFieldException e) { skillMax = null; }
            skills = p;
        } catch (Throwable t) {
            log.warning("BotchedSkills is installed but its placeholders couldn't be linked (" + t
                    + "). Skill placeholders will be blank.");
        }
    }

    private void hookMobs() {
        mobs = null;
        Plugin p = Bukkit.getPluginManager().getPlugin("BotchedMobs");
        if (p == null || !p.isEnabled()) return;
        try {
            mobsClans = p.getClass().getMethod("clans");
            mobsDungeons = p.getClass().getMethod("dungeons");
            // The manager and clan types are found from the declared return types, so their class
            // names never need to be known.
            clansOf = mobsClans.getReturnType().getMethod("of", UUID.class);
            dungeonOf = mobsDungeons.getReturnType().getMethod("of", Player.class);
            Class<?> clan = clansOf.getReturnType();
            clanRank = clan.getMethod("rank", UUID.class);
            clanOnline = clan.getMethod("online");
            try { clansGet = mobsClans.getReturnType().getMethod("get", String.class); } catch (NoSuchMethodException e) { clansGet = null; }
            mobs = p;
        } catch (Throwable t) {
            log.warning("BotchedMobs is installed but its placeholders couldn't be linked (" + t
                    + "). Clan and dungeon placeholders will be blank.");
        }
    }

    // --- BotchedSkills ----------------------------------------------------

    private Object playerData(UUID id) throws ReflectiveOperationException {
        return dataGet.invoke(skillsData.invoke(skills), id);
    }

    /** Sum of skill levels, each capped at the skill's max level when it has one. */
    public int totalLevel(UUID id) {
        // Returns -1 when BotchedSkills is not linked, and also on any failure through `fail`.
        if (skills == null) return -1;
        try {
            Object pd = playerData(id);
            int total = 0;
            @SuppressWarnings("unchecked")
            Collection<Object> all = (Collection<Object>) skillAll.invoke(skillsManager.invoke(skills));
            for (Object s : all) {
                // A player with no data counts as level 1 in every skill. For example, levels 5,
                // 12 and 1 with a max of 10 total 5 + 10 + 1 = 16.
                int lvl = pd == null ? 1 : (Integer) pdLevel.invoke(pd, (String) skillId.get(s));
                if (skillMax != null) lvl = Math.min(lvl, skillMax.getInt(s));
                total += lvl;
            }
            return total;
        } catch (Throwable t) {
            return fail("BotchedSkills", t);
        }
    }

    /** {@code level | prestige | name} for one skill id, or null when it doesn't exist. */
    public String skill(UUID id, String skill, String field) {
        if (skills == null) return null;
        try {
            Object s = skillGet.invoke(skillsManager.invoke(skills), skill);
            if (s == null) return null;
            String sid = (String) skillId.get(s);
            Object pd = playerData(id);
            return switch (field) {
                case "level" -> {
                    int lvl = pd == null ? 1 : (Integer) pdLevel.invoke(pd, sid);
                    yield String.valueOf(skillMax == null ? lvl : Math.min(lvl, skillMax.getInt(s)));
                }
                // A player with no data has prestige 0.
                case "prestige" -> String.valueOf(pd == null ? 0 : (Integer) pdPrestige.invoke(pd, sid));
                case "name" -> String.valueOf(skillName.get(s));
                default -> null;
            };
        } catch (Throwable t) {
            fail("BotchedSkills", t);
            return null;
        }
    }

    // --- BotchedMobs: clans / dungeons -------------------------------------

    /** Field of the player's clan: one of tag|name|rank|bank|members|online|best_endless. */
    public String clan(Player p, String field) {
        if (mobs == null) return null;
        try {
            Object clan = clansOf.invoke(mobsClans.invoke(mobs), p.getUniqueId());
            // An empty string means the player has no clan, while null means the link or the field
            // name is unusable.
            if (clan == null) return "";
            Class<?> c = clan.getClass();
            return switch (field) {
                case "tag" -> String.valueOf(c.getField("tag").get(clan));
                case "name" -> String.valueOf(c.getField("name").get(clan));
                case "bank" -> String.valueOf(c.getField("bank").get(clan));
                // Both the members count and the online count are collection sizes.
                case "members" -> String.valueOf(((Map<?, ?>) c.getField("members").get(clan)).size());
                case "online" -> String.valueOf(((List<?>) clanOnline.invoke(clan)).size());
                case "rank" -> {
                    Object r = clanRank.invoke(clan, p.getUniqueId());
                    yield r == null ? "" : capitalize(r.toString());
                }
                case "best_endless" -> String.valueOf(c.getField("bestEndless").get(clan));
                default -> null;
            };
        } catch (Throwable t) {
            fail("BotchedMobs", t);
            return null;
        }
    }

    // --- BotchedMobs: clan objects, for the clan vaults (vaults/ClanHook) ---

    /** True when clans can also be looked up by id. */
    public boolean hasClanIds() { return mobs != null && clansGet != null; }

    /** The player's clan object, or null when they have none or BotchedMobs isn't linked. */
    public Object clanOf(UUID id) {
        if (mobs == null) return null;
        try {
            return clansOf.invoke(mobsClans.invoke(mobs), id);
        } catch (Throwable t) {
            fail("BotchedMobs", t);
            return null;
        }
    }

    /** The clan object with this id, or null when there is none or ids can't be looked up. */
    public Object clanById(String id) {
        if (!hasClanIds()) return null;
        try {
            return clansGet.invoke(mobsClans.invoke(mobs), id);
        } catch (Throwable t) {
            fail("BotchedMobs", t);
            return null;
        }
    }

    /** A public field of a clan object (id, tag, name, owner ...), or null when it can't be read. */
    public Object clanField(Object clan, String field) {
        try {
            return clan.getClass().getField(field).get(clan);
        } catch (Throwable t) {
            fail("BotchedMobs", t);
            return null;
        }
    }

    /** The player's rank name in a clan object, or null when they aren't a member. */
    public String rankIn(Object clan, UUID id) {
        try {
            Object r = clanRank.invoke(clan, id);
            return r == null ? null : r.toString();
        } catch (Throwable t) {
            fail("BotchedMobs", t);
            return null;
        }
    }

    /** The dungeon run the player is currently in, or null when there is none. */
    public Object dungeon(Player p) {
        if (mobs == null) return null;
        try {
            // Returns whatever BotchedMobs returns, null when the player is in no run. The result
            // is meant to be passed to `dungeonField`.
            return dungeonOf.invoke(mobsDungeons.invoke(mobs), p);
        } catch (Throwable t) {
            fail("BotchedMobs", t);
            return null;
        }
    }

    /**
     * One field of a dungeon run. Fields: name | difficulty | state | room (1
     * based) | rooms | wave (1 based) | waves (the current room's) | kills |
     * wave_total | left | alive | team | endless | cleared | tier.
     */
    public String dungeonField(Object d, String field) {
        try {
            Class<?> c = d.getClass();
            return switch (field) {
                case "name" -> String.valueOf(c.getField("name").get(d));
                case "difficulty" -> capitalize(String.valueOf(c.getField("difficulty").get(d)));
                case "state" -> capitalize(String.valueOf(c.getField("state").get(d)));
                // Room and wave are stored 0 based; shown 1 based.
                case "room" -> String.valueOf(c.getField("room").getInt(d) + 1);
                case "rooms" -> String.valueOf(((List<?>) c.getField("rooms").get(d)).size());
                // Is clamped to at least 1, so a stored -1 also shows as "1".
                case "wave" -> String.valueOf(Math.max(1, c.getField("wave").getInt(d) + 1));
                case "waves" -> {
                    List<?> rooms = (List<?>) c.getField("rooms").get(d);
                    int r = c.getField("room").getInt(d);
                    // A room index outside the list gives "0" instead of throwing.
                    if (r < 0 || r >= rooms.size()) { yield "0"; }
                    Object room = rooms.get(r);
                    yield String.valueOf(((List<?>) room.getClass().getField("waves").get(room)).size());
                }
                case "kills" -> String.valueOf(c.getField("killsThisWave").getInt(d));
                case "wave_total" -> String.valueOf(c.getField("totalThisWave").getInt(d));
                // "left" counts the alive collection, while "alive" counts the participants field.
                case "left" -> String.valueOf(((Collection<?>) c.getField("alive").get(d)).size());
                case "alive" -> String.valueOf(((Collection<?>) c.getField("participants").get(d)).size());
                // Everyone in the run, falling back to the current participants when empty.
                case "team" -> {
                    int all = ((Collection<?>) c.getField("everyone").get(d)).size();
                    yield String.valueOf(all > 0 ? all : ((Collection<?>) c.getField("participants").get(d)).size());
                }
                case "endless" -> String.valueOf(c.getField("endless").getBoolean(d));
                case "cleared" -> String.valueOf(c.getField("endlessCleared").getInt(d));
                case "tier" -> capitalize(String.valueOf(c.getField("tier").get(d)));
                default -> null;
            };
        } catch (Throwable t) {
            fail("BotchedMobs", t);
            return null;
        }
    }

    /**
     * Returns -1 so `totalLevel` can return the result directly. Other callers ignore it and
     * return null.
     */
    private int fail(String who, Throwable t) {
        if (!warned) {
            warned = true;
            log.warning("A " + who + " placeholder failed (" + t
                    + "). It will show blank; this message is only shown once.");
        }
        return -1;
    }

    /** "BEST_ENDLESS" to "Best endless". */
    static String capitalize(String s) {
        if (s == null || s.isEmpty()) return "";
        String l = s.toLowerCase(Locale.ROOT).replace('_', ' ');
        // Lower-cases everything, turns underscores into spaces and upper-cases only the first
        // character. For example, "HARD" becomes "Hard".
        return Character.toUpperCase(l.charAt(0)) + l.substring(1);
    }
}
