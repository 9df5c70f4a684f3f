/*
 * Expands {token} placeholders in board text for one player, then hands any remaining %…% text to
 * PlaceholderAPI when it is present. apply scans the text and asks value for each token: fixed
 * keys come from the player, world and server, prefixed keys go to the money, top, skill, clan and
 * dungeon helpers, and a null result leaves the token as typed. settings must be called before the
 * first lookup, since value, the clock and several money cases read the settings and the date
 * formats it builds. Clock text is cached for a second and shared by all callers.
 */
package com.ixvenix.economy.board;

import com.ixvenix.economy.api.BalanceEntry;
import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.core.EconomyService;
import com.ixvenix.economy.hook.PapiBridge;
import com.ixvenix.economy.hook.SuiteHooks;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

/**
 * Placeholder resolution for the {@code {token}} syntax ({@code {player}}, …). Optional PAPI
 * expansion runs after our own tokens. Plugin-backed data (skills/clan/dungeon) resolves
 * through {@link SuiteHooks}.
 */
public final class Placeholders {

  private final EconomyService eco;
  private final SuiteHooks hooks;
  private final ChangeTracker changes;
  /**
   * Volatile so a reload through settings is seen by threads already rendering; readers copy it to
   * a local once per call.
   */
  private volatile BoardSettings settings;
  private volatile SimpleDateFormat timeFmt;
  private volatile SimpleDateFormat dateFmt;

  // 1 Hz cache for the clock placeholders.
  private long clockCachedAt;
  private String clockTime = "";
  private String clockDate = "";

  public Placeholders(EconomyService eco, SuiteHooks hooks, ChangeTracker changes) {
    this.eco = eco;
    this.hooks = hooks;
    this.changes = changes;
  }

  /**
   * An invalid time or date pattern falls back to a fixed US pattern rather than failing the
   * reload.
   */
  public void settings(BoardSettings s) {
    this.settings = s;
    try {
      this.timeFmt = new SimpleDateFormat(s.timeFormat, Locale.US);
    } catch (IllegalArgumentException e) {
      this.timeFmt = new SimpleDateFormat("h:mm a", Locale.US);
    }
    try {
      this.dateFmt = new SimpleDateFormat(s.dateFormat, Locale.US);
    } catch (IllegalArgumentException e) {
      this.dateFmt = new SimpleDateFormat("MMM d, yyyy", Locale.US);
    }
    // Zeroing the cache stamp makes the next {time}/{date} use the new patterns at once instead of
    // up to a second later.
    this.clockCachedAt = 0L;
  }

  /** Full expansion: {token}s first (unknown tokens stay literal), then PAPI. */
  public String apply(Player p, String text) {
    // Null and empty input both give "", so callers never get null back.
    if (text == null || text.isEmpty()) return "";
    String out = text;
    if (out.indexOf('{') >= 0) {
      StringBuilder sb = new StringBuilder(out.length() + 16);
      int i = 0, n = out.length();
      while (i < n) {
        char c = out.charAt(i);
        if (c == '{') {
          int end = out.indexOf('}', i + 1);
          // A token needs at least one character and a closing brace within 63 characters, so "{}"
          // and long brace runs are copied verbatim.
          if (end > i + 1 && end - i < 64) {
            String key = out.substring(i + 1, end);
            // A key containing a space or another '{' is not a token; for "{a {b}" the first '{'
            // is copied and the scan goes on to resolve "{b}".
            if (key.indexOf(' ') < 0 && key.indexOf('{') < 0) {
              String v = value(p, key.toLowerCase(Locale.ROOT));
              if (v != null) {
                sb.append(v);
                i = end + 1;
                continue;
              }
            }
          }
        }
        // Reached for plain characters and for any '{' that did not form a known token, which is
        // how "{foo}" stays literal.
        sb.append(c);
        i++;
      }
      out = sb.toString();
    }
    // Only call PAPI when the text may contain its placeholders.
    if (out.indexOf('%') >= 0 && PapiBridge.available()) {
      out = PapiBridge.apply(p, out);
    }
    return out;
  }

  /** Raw value for a token key, or null when unknown (so callers can leave it literal). */
  public String value(Player p, String key) {
    // Read once so a concurrent reload cannot switch settings partway through one lookup.
    BoardSettings s = this.settings;
    switch (key) {
      case "player":
      case "name":
        return p.getName();
      case "displayname":
        return PlainTextComponentSerializer.plainText().serialize(p.displayName());
      case "world": {
        String w = p.getWorld().getName();
        // The world-name map is keyed in lower case, so "World_Nether" looks up "world_nether";
        // without an entry the raw name is shown.
        return s.worldNames.getOrDefault(w.toLowerCase(Locale.ROOT), w);
      }
      case "world_id":
        return p.getWorld().getName();
      case "x":
        return String.valueOf(p.getLocation().getBlockX());
      case "y":
        return String.valueOf(p.getLocation().getBlockY());
      case "z":
        return String.valueOf(p.getLocation().getBlockZ());
      case "coords": {
        Location l = p.getLocation();
        return l.getBlockX() + ", " + l.getBlockY() + ", " + l.getBlockZ();
      }
      case "biome":
        return pretty(p.getLocation().getBlock().getBiome().getKey().getKey());
      case "health":
        return String.valueOf((int) Math.ceil(p.getHealth()));
      case "max_health": {
        AttributeInstance a = p.getAttribute(Attribute.MAX_HEALTH);
        // A missing attribute is treated as the vanilla 20.
        return String.valueOf((int) Math.ceil(a == null ? 20 : a.getValue()));
      }
      case "hearts":
        // Health is rounded up before halving, so 7 health gives 3.5 and 20 gives "10".
        return trim(Math.ceil(p.getHealth()) / 2d);
      case "food":
        return String.valueOf(p.getFoodLevel());
      case "xp_level":
      case "level":
        return String.valueOf(p.getLevel());
      case "ping":
        return String.valueOf(p.getPing());
      case "gamemode":
        return pretty(p.getGameMode() == null
            ? GameMode.SURVIVAL.name() : p.getGameMode().name());
      case "online":
        return String.valueOf(Bukkit.getOnlinePlayers().size());
      case "max_players":
        return String.valueOf(Bukkit.getMaxPlayers());
      case "tps":
        // Uses the first entry of the server TPS array, capped at 20 and shown with one decimal.
        return String.format(Locale.ROOT, "%.1f", Math.min(20.0, Bukkit.getTPS()[0]));
      case "time":
        clock();
        return clockTime;
      case "date":
        clock();
        return clockDate;
      case "game_time":
        return gameTime(p.getWorld().getTime());
      case "server":
        return s.serverName;
      case "accounts":
        return String.valueOf(eco.accountCount());

      // plugin-backed (blank / fallback when no plugin)
      case "skills_total": {
        int t = hooks.totalLevel(p.getUniqueId());
        return t < 0 ? "" : String.valueOf(t);
      }
      case "in_clan": {
        String tag = hooks.clan(p, "tag");
        return tag == null || tag.isEmpty() ? "" : "true";
      }
      case "in_dungeon":
        return hooks.dungeon(p) == null ? "" : "true";

      // Unmatched keys fall through to the prefix checks below; exact keys such as skills_total
      // are matched above, so they never reach the skills_ branch.
      default:
        break;
    }

    // balance / rank / change / currency / symbol (+ _<currency> / _short / _raw), top_*
    if (key.startsWith("balance") || key.startsWith("rank")
        || key.startsWith("change") || key.startsWith("currency")
        || key.startsWith("top_") || key.startsWith("symbol")) {
      return money(p, key);
    }
    // skills_<skill>_<field>
    if (key.startsWith("skills_")) {
      return skill(p, key.substring(7));
    }
    // clan_*
    if (key.startsWith("clan_")) {
      String v = hooks.clan(p, key.substring(5));
      // When the clan hook has no value the token is left literal if hasMobs reports true,
      // otherwise it is blanked.
      if (v == null) return hooks.hasMobs() ? null : "";
      if (key.equals("clan_bank")) {
        try {
          // The bank value is a string from the hook; a number is shown in short form with no
          // currency id, and anything else is returned as is.
          return eco.formatShort(null, new BigDecimal(v));
        } catch (NumberFormatException e) {
          return v;
        }
      }
      // An empty tag or name is replaced by the configured no-clan text; other empty clan fields
      // stay empty.
      return v.isEmpty() && (key.equals("clan_tag") || key.equals("clan_name"))
          ? s.noClanText : v;
    }
    // dungeon_*
    if (key.startsWith("dungeon_")) {
      Object d = hooks.dungeon(p);
      // Players outside a dungeon get "" for every dungeon field.
      if (d == null) return "";
      String v = hooks.dungeonField(d, key.substring(8));
      return v == null ? "" : v;
    }
    return null;
  }

  // --- money ----------------------------------------------------------------

  private String money(Player p, String key) {
    // top_[currency_]<pos>_<field>
    if (key.startsWith("top_")) {
      return top(key.substring(4));
    }
    String base = key;
    String rest = "";
    int us = key.indexOf('_');
    if (us >= 0) {
      base = key.substring(0, us);
      rest = key.substring(us + 1);
    }

    // suffix _short / _raw
    String variant = "";
    if (rest.endsWith("_short") || rest.equals("short")) {
      variant = "short";
      rest = rest.equals("short") ? "" : rest.substring(0, rest.length() - 6);
    } else if (rest.endsWith("_raw") || rest.equals("raw")) {
      variant = "raw";
      rest = rest.equals("raw") ? "" : rest.substring(0, rest.length() - 4);
    }

    Currency c = rest.isEmpty() ? eco.defaultCurrency()
        : eco.currency(rest).orElse(null);
    if (c == null) return null;

    switch (base) {
      case "balance": {
        BigDecimal b = eco.balance(p.getUniqueId(), c.id());
        return variant.equals("short") ? eco.formatShort(c.id(), b)
            : variant.equals("raw") ? b.toPlainString() : eco.format(c.id(), b);
      }
      case "rank": {
        int r = eco.rank(p.getUniqueId(), c.id());
        // A negative rank from the service means the player is unranked.
        return r < 0 ? settings.unrankedText : String.valueOf(r);
      }
      case "change": {
        BigDecimal d = changes.recent(p.getUniqueId(), c.id());
        // No recorded change, or a net change of zero, shows nothing.
        if (d == null || d.signum() == 0) return "";
        BoardSettings s = settings;
        String amount = s.changeShort ? eco.formatShort(c.id(), d.abs()) : eco.format(c.id(), d.abs());
        // The sign picks the gain or loss template and the absolute amount fills its {amount}, so
        // -50 and +50 print the same number.
        return (d.signum() > 0 ? s.changeGain : s.changeLoss).replace("{amount}", amount);
      }
      case "currency":
        return c.plural();
      case "symbol":
        return c.symbol();
      default:
        return null;
    }
  }

  private String top(String rest) {
    // [currency_]{pos}_{name|balance|balance_short}
    String[] parts = rest.split("_");
    Currency c = eco.defaultCurrency();
    int idx = 0;
    // A first part that is all digits is the position, so a currency id made only of digits cannot
    // be named here.
    if (parts.length > 0 && !parts[0].matches("\\d+")) {
      Optional<Currency> found = eco.currency(parts[0]);
      if (found.isEmpty()) return null;
      c = found.get();
      idx = 1;
    }
    // Needs a 1–4 digit position followed by at least one field part; anything else returns null.
    if (parts.length <= idx + 1 || !parts[idx].matches("\\d{1,4}")) return null;
    int pos = Integer.parseInt(parts[idx]);
    String field = String.join("_", Arrays.copyOfRange(parts, idx + 1, parts.length));
    String cid = c.id();
    Optional<BalanceEntry> e = eco.cachedTop(cid, pos - 1);
    return switch (field) {
      // An empty slot shows the unranked text for the name but "" for balances.
      case "name" -> e.map(BalanceEntry::name).orElse(settings.unrankedText);
      case "balance" -> e.map(b -> eco.format(cid, b.balance())).orElse("");
      case "balance_short" -> e.map(b -> eco.formatShort(cid, b.balance())).orElse("");
      default -> null;
    };
  }

  private String skill(Player p, String rest) {
    // With no skills plugin every skills_ token resolves to "" rather than staying literal.
    if (!hooks.hasSkills()) return "";
    // {skillId}_{field} - skill ids may contain underscores, so split at the last "_".
    int us = rest.lastIndexOf('_');
    // "mining_level" splits into skill "mining" and field "level"; a rest with no underscore, or
    // one starting with it, gives null.
    if (us <= 0) return null;
    return hooks.skill(p.getUniqueId(), rest.substring(0, us), rest.substring(us + 1));
  }

  // --- clock ---------------------------------------------------------------

  private synchronized void clock() {
    long now = System.currentTimeMillis();
    if (now - clockCachedAt < 1000L) return;
    clockCachedAt = now;
    Date d = new Date(now);
    clockTime = timeFmt.format(d);
    clockDate = dateFmt.format(d);
  }

  /** Minecraft world time → 12h clock, snapped to 10-minute buckets. */
  static String gameTime(long ticks) {
    long t = (ticks + 6000) % 24000;
    int hours = (int) (t / 1000);
    // Each hour is 1000 ticks, so the remainder times 60/1000 is the minute; 500 ticks is 30
    // minutes.
    int minutes = (int) (t % 1000L * 60 / 1000);
    minutes = (minutes / 10) * 10;
    String ampm = hours < 12 ? "AM" : "PM";
    int h12 = hours % 12 == 0 ? 12 : hours % 12;
    return h12 + ":" + (minutes < 10 ? "0" : "") + minutes + " " + ampm;
  }

  // --- utils ---------------------------------------------------------------

  /** {@code swift_blade} → "Swift Blade" (biome/gamemode pretty names). */
  static String pretty(String s) {
    // Every character after a space is upper-cased and the rest lower-cased, so "SURVIVAL" becomes
    // "Survival".
    String l = s.toLowerCase(Locale.ROOT).replace('_', ' ');
    StringBuilder sb = new StringBuilder();
    boolean up = true;
    for (char ch : l.toCharArray()) {
      sb.append(up ? Character.toUpperCase(ch) : ch);
      up = ch == ' ';
    }
    return sb.toString();
  }

  private static String trim(double d) {
    // Whole values print without a decimal, others with one place.
    return d == Math.floor(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.1f", d);
  }
}
