/*
 * Holds the crate definitions, tier names and colours, and skill names read from crates.yml, and
 * picks rewards from a crate. load clears every table and rebuilds it. It checks each entry and
 * collects readable problems instead of throwing, and entries that fail are left out. Lookups
 * lower-case ids to match the lower-cased keys that load stores. roll and any draw only from
 * rewards whose available check passes, weighted or uniformly.
 */
package com.ixvenix.crates;

import com.ixvenix.crates.util.Text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The loaded crate/tier/skill table plus weighted rolling.
 */
public final class Crates {

    /**
     * Fixed tier order. It is also the set of ids that may name a tier's own crate, and through
     * liteAllows the only crate ids load accepts.
     */
    public static final List<String> TIERS = List.of("common", "rare", "epic", "legendary");
    /**
     * The order here is the display order that ofTier sorts by.
     */
    public static final List<String> SKILLS = List.of("general", "mining", "woodcutting", "farming", "fishing",
            "combat", "cooking", "enchanting", "butchering");

    /** Art looks the code knows about. */
    public static final List<String> ALL_LOOKS = List.of("grasslands", "beach", "nether");

    /** The looks this edition uses. */
    public static final List<String> LOOKS = List.of("grasslands");

    /**
     * LinkedHashMap keeps crates in crates.yml order, which all() and ids() return.
     */
    private final Map<String, CrateDef> crates = new LinkedHashMap<>();
    private final Map<String, String> tierNames = new LinkedHashMap<>();
    private final Map<String, String> tierColors = new LinkedHashMap<>();
    private final Map<String, String> skillNames = new LinkedHashMap<>();
    private final Random random = new Random();

    public Collection<CrateDef> all() { return crates.values(); }
    /**
     * Returns a new list, so callers can change it without touching the map.
     */
    public List<String> ids() { return new ArrayList<>(crates.keySet()); }

    public CrateDef get(String id) {
        // Case-insensitive, so RARE and rare find the same crate; a null id returns null.
        return id == null ? null : crates.get(id.toLowerCase(Locale.ROOT));
    }

    public boolean isTier(String id) {
        return id != null && TIERS.contains(id.toLowerCase(Locale.ROOT));
    }

    public List<CrateDef> ofTier(String tier) {
        List<CrateDef> out = new ArrayList<>();
        // Unlisted crates are left out. Tier is compared exactly, so callers must pass it in lower
        // case.
        for (CrateDef c : crates.values()) if (c.tier.equals(tier) && c.listed) out.add(c);
        // A stable sort by skill position, so mining (1) comes before combat (5). Unknown skills
        // count as 99 and go last, keeping their file order.
        out.sort((a, b) -> Integer.compare(
                SKILLS.indexOf(a.skill) < 0 ? 99 : SKILLS.indexOf(a.skill),
                SKILLS.indexOf(b.skill) < 0 ? 99 : SKILLS.indexOf(b.skill)));
        return out;
    }

    public String tierName(String tier) { return tierNames.getOrDefault(tier, Text.pretty(tier)); }
    /**
     * An unknown tier falls back to the same grey used when a configured colour is invalid.
     */
    public String tierColor(String tier) { return tierColors.getOrDefault(tier, "#e5e7eb"); }
    public String skillName(String skill) { return skillNames.getOrDefault(skill, Text.pretty(skill)); }

    /** The display name of a plain crate of {@code tier}. */
    public String tierCrateName(String tier) {
        // Builds a colour tag from tierColor, then tierName, then the word Crate.
        return "<" + tierColor(tier) + ">" + tierName(tier) + " Crate";
    }

    /** @return problem list; empty means the load was clean */
    public List<String> load(YamlConfiguration y) {
        List<String> problems = new ArrayList<>();
        // Every table is cleared first, so a reload replaces entries rather than merging them.
        crates.clear();
        tierNames.clear();
        tierColors.clear();
        skillNames.clear();

        for (String t : TIERS) {
            tierNames.put(t, y.getString("tiers." + t + ".name", Text.pretty(t)));
            String col = y.getString("tiers." + t + ".color", "#e5e7eb");
            // A colour must be # plus six hex digits. Anything else is reported and replaced with
            // the default grey, and the colour is stored in lower case.
            if (!col.matches("#[0-9a-fA-F]{6}")) {
                problems.add("crates.yml tiers." + t + ".color must look like #60a5fa");
                col = "#e5e7eb";
            }
            tierColors.put(t, col.toLowerCase(Locale.ROOT));
        }
        for (String s : SKILLS) {
            // The general skill defaults to a blank name, which later leaves the skill word out of
            // crate names.
            skillNames.put(s, y.getString("skills." + s + ".name", s.equals("general") ? "" : Text.pretty(s)));
        }

        ConfigurationSection cs = y.getConfigurationSection("crates");
        if (cs == null) {
            problems.add("crates.yml has no crates: section");
            // Tier and skill names stay loaded even when there is no crates section.
            return problems;
        }

        // Lite runs the General set and nothing else; other crates are counted and skipped.
        int liteSkipped = 0;

        for (String rawId : cs.getKeys(false)) {
            ConfigurationSection s = cs.getConfigurationSection(rawId);
            if (s == null) continue;
            String id = rawId.toLowerCase(Locale.ROOT);
            // The check runs after lower-casing, so Rare is accepted as rare. Spaces, dashes or
            // more than 40 characters reject the entry.
            if (!id.matches("[a-z0-9_]{1,40}")) {
                problems.add("crates.yml " + rawId + ": ids use a-z, 0-9 and _ only");
                continue;
            }

            // Checked before anything else is read. liteAllows gets the raw tier and skill and
            // lower-cases them itself.
            if (!liteAllows(id, s.getString("tier", "common"), s.getString("skill", "general"))) {
                liteSkipped++;
                continue;
            }

            CrateDef c = new CrateDef();
            c.id = id;
            c.tier = s.getString("tier", "common").toLowerCase(Locale.ROOT);
            if (!TIERS.contains(c.tier)) {
                problems.add("crates.yml " + id + ": tier must be one of " + TIERS);
                continue;
            }
            c.skill = s.getString("skill", "general").toLowerCase(Locale.ROOT);
            if (!SKILLS.contains(c.skill)) {
                // Only a warning: the crate still loads with its unknown skill.
                problems.add("crates.yml " + id + ": skill '" + c.skill + "' has no look, so it uses the general one");
            }
            String color = "<" + tierColor(c.tier) + ">";
            String skillWord = skillName(c.skill);
            // For example, a tier named Rare with skill name Mining gives Rare Mining, while a
            // blank general name gives just Rare.
            String base = tierName(c.tier) + (skillWord.isBlank() ? "" : " " + skillWord);
            // A name or key-name set in the file replaces the built name entirely, colour tag
            // included.
            c.name = s.getString("name", color + base + " Crate");
            c.keyName = s.getString("key-name", color + base + " Key");
            c.description = s.getStringList("description");
            c.listed = s.getBoolean("listed", true);

            ConfigurationSection ds = s.getConfigurationSection("drops");
            if (ds != null) {
                for (String mob : ds.getKeys(false)) {
                    // A missing or non-numeric value reads as -1 and fails the range check below.
                    double pct = ds.getDouble(mob, -1);
                    // Accepted range is above 0 up to 100, so 0 is reported rather than meaning
                    // never.
                    if (pct <= 0 || pct > 100) {
                        problems.add("crates.yml " + id + ": drop chance for " + mob + " must be above 0 and at most 100");
                        continue;
                    }
                    c.drops.put(mob.toLowerCase(Locale.ROOT), pct);
                }
            }

            List<Map<?, ?>> rs = s.getMapList("rewards");
            // i starts counting at 1, so problems refer to the first reward as reward 1.
            int i = 0;
            for (Map<?, ?> m : rs) {
                i++;
                // Reward.read adds its own problems. A null result drops only that reward, and the
                // crate can still load.
                Reward r = Reward.read(m, "crates.yml " + id + " reward " + i, problems);
                if (r != null) c.rewards.add(r);
            }
            if (c.rewards.isEmpty()) {
                problems.add("crates.yml " + id + ": has no rewards, so it was skipped");
                continue;
            }
            // A crate that shares its name with a tier must be of that tier.
            if (TIERS.contains(id) && !c.tier.equals(id)) {
                problems.add("crates.yml " + id + ": a crate named after a tier must be that tier");
                continue;
            }
            crates.put(id, c);
        }

        if (liteSkipped > 0)
            problems.add("BotchedEconomy+ Lite runs the 4 General crates (common, rare, epic, legendary). "
                    + liteSkipped + " other crate(s) in crates.yml were skipped.");

        // Runs after every crate is in, so a key reward may name a crate defined later in the
        // file. A bad target is only reported, and the crate stays loaded.
        for (CrateDef c : crates.values()) {
            for (Reward r : c.rewards) {
                if (r.kind == Reward.Kind.KEY && !crates.containsKey(r.value))
                    problems.add("crates.yml " + c.id + ": key reward '" + r.value + "' isn't a crate");
            }
        }
        return problems;
    }

    /**
     * True if this crate is one the Lite edition runs: a crate named after a
     * tier, of that tier, with the general skill.
     */
    static boolean liteAllows(String id, String tier, String skill) {
        // A null tier or skill means the same defaults that load uses.
        String t = tier == null ? "common" : tier.toLowerCase(Locale.ROOT);
        String k = skill == null ? "general" : skill.toLowerCase(Locale.ROOT);
        // For example, id rare with tier Rare and no skill passes, but rare_mining, or rare with
        // tier epic, does not.
        return TIERS.contains(id) && id.equals(t) && k.equals("general");
    }

    /** Weighted roll over the rewards that are available. */
    public Reward roll(BotchedCrates plugin, CrateDef c) {
        double total = c.totalWeight(plugin);
        // A zero or negative total returns null, so callers must handle getting no reward.
        if (total <= 0) return null;
        // x falls in [0, total), and each available reward takes a slice as wide as its weight.
        // With weights 3 and 1, x=2.5 gives 2.5-3<0, so the first wins. x=3.4 leaves 0.4, then
        // 0.4-1<0, so the second wins.
        double x = random.nextDouble() * total;
        for (Reward r : c.rewards) {
            if (!r.available(plugin)) continue;
            x -= r.weight;
            if (x < 0) return r;
        }
        // Float rounding can leave x fractionally positive
        Reward last = null;
        // Falls back to the last available reward, whose slice ends at the total.
        for (Reward r : c.rewards) if (r.available(plugin)) last = r;
        return last;
    }

    /** A uniform pick among the available rewards. */
    public Reward any(BotchedCrates plugin, CrateDef c) {
        List<Reward> ok = new ArrayList<>();
        for (Reward r : c.rewards) if (r.available(plugin)) ok.add(r);
        // Every available reward has the same chance, whatever its weight; if none are available,
        // the result is null.
        return ok.isEmpty() ? null : ok.get(random.nextInt(ok.size()));
    }
}
