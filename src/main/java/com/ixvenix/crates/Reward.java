/*
 * Turns one reward entry from a config map into a mutable Reward and reports bad entries by adding
 * messages to a shared problems list instead of throwing. read() takes the kind from the first
 * known key it finds, then fills in and clamps the settings every kind shares. While the plugin
 * runs, available() asks whether the plugin or crate the reward depends on is present, and label()
 * builds the display text, generating one for each kind when no name is set. The static helpers
 * num and roman turn loose config values and tiers into numbers and numerals.
 */
package com.ixvenix.crates;

import com.ixvenix.crates.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

/**
 * One line of a crate's winnings: money, an item, a kitchen, a mob pack,
 * a box, a minion, a kit, a key or console commands, plus its settings.
 * Weight sets the odds, rarity ranks it, lore and name replace the
 * generated description.
 */
public final class Reward {

    public enum Kind { MONEY, ITEM, KITCHEN, MOBS, BOX, MINION, KIT, KEY, COMMAND }

    /** Rarity names, lowest to highest. Index is what rarityIndex() returns. */
    public static final List<String> RARITIES = List.of("common", "uncommon", "rare", "epic", "legendary");

    public Kind kind;
    /** Item id, recipe, mob pack, minion, kit or key codename. */
    public String value = "";
    /** Money amount. */
    public double money;
    /** Stack size for items, kitchens, boxes, mob packs; key count for KEY kind. */
    public int amount = 1;
    /** Minions: the tier, 1 to 5. */
    public int tier = 1;
    /** Relative odds within the pool. */
    public double weight = 1;
    public String rarity = "common";
    /** MiniMessage label. Blank gets the generated one. */
    public String name = "";
    /** Override of the preview/given item's material. */
    public Material icon;
    /** Extra lore, MiniMessage, below the value line. */
    public List<String> lore = new ArrayList<>();
    /**
     * Final and filled only by read(); levels are at least 1, and the linked map keeps the order
     * the config listed them in.
     */
    public final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    /** COMMAND kind: console commands. */
    public List<String> commands = new ArrayList<>();
    /** Broadcast this win server-wide. Null leaves it to the default. */
    public Boolean announce;

    /** Rarity as a number, for "at least epic" style checks. */
    public int rarityIndex() {
        // indexOf gives -1 for a name not in the list, and the clamp below turns that into 0, so
        // an unknown rarity ranks as common.
        int i = RARITIES.indexOf(rarity);
        return Math.max(0, i);
    }

    /** Is the producing plugin loaded right now? */
    public boolean available(BotchedCrates plugin) {
        // Each kind that relies on another plugin checks for that plugin; ITEM and COMMAND fall to
        // the default and are always available.
        return switch (kind) {
            case MONEY -> plugin.money() != null && plugin.money().available();
            case KITCHEN -> plugin.hooks().has("BotchedSkills");
            case MOBS -> plugin.hooks().has("BotchedMobs");
            case BOX -> plugin.hooks().has("BotchedMinions");
            case MINION -> plugin.hooks().has("BotchedMinions");
            case KIT -> plugin.hooks().has("BotchedKits");
            case KEY -> plugin.crates().get(value) != null; // a key for a crate that no longer exists is no prize
            default -> true;
        };
    }

    /** The line shown in the roll reel and as the given item's name. */
    public String label(BotchedCrates plugin) {
        // A non-blank name wins for every kind, COMMAND included.
        if (!name.isBlank()) return name;
        return switch (kind) {
            case MONEY -> "<gold>" + plugin.formatMoney(value, money);
            // With amount 3 and value "diamond" this gives "3x " followed by
            // Text.pretty("diamond"); an amount of 1 drops the prefix.
            case ITEM -> (amount > 1 ? amount + "x " : "") + Text.pretty(value);
            case KITCHEN, MOBS -> (amount > 1 ? amount + "x " : "") + plugin.hooks().itemName(this);
            case BOX -> (amount > 1 ? amount + "x " : "") + plugin.hooks().itemName(this);
            case MINION -> "Tier " + roman(tier) + " " + Text.pretty(value) + " Minion";
            case KIT -> Text.pretty(value) + " Kit";
            case KEY -> {
                CrateDef crate = plugin.crates().get(value);
                // If the crate is gone, the prettified codename is shown; otherwise the crate's
                // keyName is passed through Text.plain.
                yield (amount > 1 ? amount + "x " : "")
                        + (crate == null ? Text.pretty(value) : Text.plain(crate.keyName));
            }
            // Unnamed commands stay a secret.
            case COMMAND -> "A surprise";
        };
    }

    static String roman(int n) {
        String[] r = {"I", "II", "III", "IV", "V"};
        return n >= 1 && n <= 5 ? r[n - 1] : String.valueOf(n);
    }

    /** @param where what to blame in error messages. @return null if the entry is broken. */
    public static Reward read(Map<?, ?> m, String where, List<String> problems) {
        // The keys are checked in a fixed order and the first one present wins, so an entry with
        // both money and item becomes MONEY.
        Reward r = new Reward();
        Object v;
        if ((v = m.get("money")) != null) {
            r.kind = Kind.MONEY;
            // The default of -1 means an unparseable amount fails the check below.
            r.money = num(v, -1);
            // Gems, tokens, a skill... whatever a custom economy named.
            Object cur = m.get("currency");
            r.value = cur == null ? "" : String.valueOf(cur);
            if (r.money <= 0) { problems.add(where + ": money must be more than 0"); return null; }
        } else if ((v = m.get("item")) != null) {
            r.kind = Kind.ITEM;
            r.value = String.valueOf(v).toLowerCase(Locale.ROOT);
            // Only materials that are items and not air are accepted.
            Material mat = Material.matchMaterial(r.value);
            if (mat == null || !mat.isItem() || mat.isAir()) {
                problems.add(where + ": unknown item '" + v + "'");
                return null;
            }
            r.icon = mat;
        } else if ((v = m.get("kitchen")) != null) {
            r.kind = Kind.KITCHEN;
            r.value = String.valueOf(v).toLowerCase(Locale.ROOT);
        } else if ((v = m.get("mobs")) != null) {
            r.kind = Kind.MOBS;
            r.value = String.valueOf(v).toLowerCase(Locale.ROOT);
        } else if ((v = m.get("box")) != null) {
            r.kind = Kind.BOX;
            r.value = String.valueOf(v).toLowerCase(Locale.ROOT);
        } else if ((v = m.get("minion")) != null) {
            r.kind = Kind.MINION;
            r.value = String.valueOf(v).toLowerCase(Locale.ROOT);
            // The tier is clamped to 1..5 and truncated by the cast, so 9 gives 5, 2.7 gives 2 and
            // a missing tier gives 1.
            r.tier = (int) Math.max(1, Math.min(5, num(m.get("tier"), 1)));
        } else if ((v = m.get("kit")) != null) {
            r.kind = Kind.KIT;
            r.value = String.valueOf(v).toLowerCase(Locale.ROOT);
        } else if ((v = m.get("key")) != null) {
            r.kind = Kind.KEY;
            r.value = String.valueOf(v).toLowerCase(Locale.ROOT);
        } else if ((v = m.get("command")) != null || (v = m.get("commands")) != null) {
            r.kind = Kind.COMMAND;
            if (v instanceof List<?> l) for (Object o : l) r.commands.add(String.valueOf(o));
            else r.commands.add(String.valueOf(v));
            // Blank lines are removed before the empty check, so a list holding only blanks is
            // rejected.
            r.commands.removeIf(String::isBlank);
            if (r.commands.isEmpty()) { problems.add(where + ": command is empty"); return null; }
        } else {
            problems.add(where + ": needs one of money, item, kitchen, mobs, box, minion, kit, key, command"); return null;
        }
        // Applies to every kind; the value is clamped to 1..2304 (64*36) and truncated, so 5000
        // gives 2304 and 0 gives 1.
        r.amount = (int) Math.max(1, Math.min(64 * 36, num(m.get("amount"), 1)));
        // "weight", or "chance" as an alias.
        r.weight = num(m.get("weight"), num(m.get("chance"), 1));
        if (r.weight <= 0) { problems.add(where + ": weight must be more than 0"); return null; }

        Object rar = m.get("rarity");
        // A bad rarity is reported but does not reject the entry; the reward stays common.
        if (rar != null) {
            String s = String.valueOf(rar).toLowerCase(Locale.ROOT);
            if (RARITIES.contains(s)) r.rarity = s;
            else problems.add(where + ": rarity must be one of " + RARITIES);
        }
        if (m.get("name") != null) r.name = String.valueOf(m.get("name"));
        // A bad icon is reported but does not reject the entry; an ITEM reward keeps the material
        // it matched earlier.
        if (m.get("icon") != null) {
            Material ic = Material.matchMaterial(String.valueOf(m.get("icon")));
            if (ic != null && ic.isItem() && !ic.isAir()) r.icon = ic;
            else problems.add(where + ": unknown icon '" + m.get("icon") + "'");
        }
        if (m.get("lore") instanceof List<?> l) for (Object o : l) r.lore.add(String.valueOf(o));
        // Only a real boolean is taken; a string such as "true" leaves announce null.
        if (m.get("announce") instanceof Boolean b) r.announce = b;

        if (m.get("enchants") instanceof Map<?, ?> en) {
            for (Map.Entry<?, ?> e : en.entrySet()) {
                // Names are lowercased and looked up only in the minecraft namespace.
                Enchantment ench = Enchantment.getByKey(
                        NamespacedKey.minecraft(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT)));
                if (ench == null) { problems.add(where + ": unknown enchant '" + e.getKey() + "'"); continue; }
                // Levels are truncated and raised to at least 1.
                r.enchants.put(ench, (int) Math.max(1, num(e.getValue(), 1)));
            }
        }
        // Non-fatal problems added above still return a reward; null is returned only for the
        // cases that stop early.
        return r;
    }

    /**
     * Numbers are used as they are, null gives def, and anything else is parsed as trimmed text,
     * so " 2.5 " gives 2.5 and "abc" gives def.
     */
    static double num(Object o, double def) {
        if (o instanceof Number n) return n.doubleValue();
        if (o == null) return def;
        try { return Double.parseDouble(String.valueOf(o).trim()); } catch (NumberFormatException e) { return def; }
    }
}
