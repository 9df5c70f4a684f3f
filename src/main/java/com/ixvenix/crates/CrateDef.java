/*
 * Holds one crate's settings and chooses its model skill and tier, falling back to general and
 * common when the stored values aren't in Crates.SKILLS or Crates.TIERS.
 */
package com.ixvenix.crates;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One crate definition. The skill and tier decide the model. */
public final class CrateDef {

    public String id;
    public String name;
    public String tier;
    public String skill;
    public String keyName;
    public List<String> description = new ArrayList<>();
    /** Rewards in order, each rolled by its weight. */
    public final List<Reward> rewards = new ArrayList<>();
    /** Listed crates show up in the preview lists. */
    public boolean listed = true;
    /** Drop chances, in config order. */
    public final Map<String, Double> drops = new LinkedHashMap<>();

    public String modelSkill() {
        return Crates.SKILLS.contains(skill) ? skill : "general";
    }

    public String modelTier() {
        return Crates.TIERS.contains(tier) ? tier : "common";
    }

    /** Total weight of the rewards that are available right now. */
    public double totalWeight(BotchedCrates plugin) {
        // Only rewards whose available check passes add their weight. For weights 5 and 3 with the
        // 3 unavailable, the total is 5, and with no available rewards it is 0.
        double t = 0;
        for (Reward r : rewards) if (r.available(plugin)) t += r.weight;
        return t;
    }
}
