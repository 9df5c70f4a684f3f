/*
 * Makes a target scoreboard's teams match the main scoreboard's. sync creates any missing team by
 * name, copies each team's settings and members, and unregisters teams the main board no longer
 * has. copy changes a property only when it differs, so repeated syncs of an unchanged main board
 * write nothing.
 */
package com.ixvenix.economy.board;

import java.util.HashSet;
import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Keeps a sidebar's teams in step with the main scoreboard: display name, prefix, suffix,
 * color, options and membership.
 */
final class TeamMirror {

  private TeamMirror() {}

  static void sync(Scoreboard target) {
    var main = Bukkit.getScoreboardManager().getMainScoreboard();
    Set<String> seen = new HashSet<>();
    for (var src : main.getTeams()) {
      String name = src.getName();
      seen.add(name);
      var dst = target.getTeam(name);
      if (dst == null) dst = target.registerNewTeam(name);
      copy(src, dst);
    }
    // remove teams the main scoreboard no longer has
    for (var t : Set.copyOf(target.getTeams())) {
      if (!seen.contains(t.getName())) t.unregister();
    }
  }

  private static void copy(Team src, Team dst) {
    if (!src.displayName().equals(dst.displayName())) dst.displayName(src.displayName());
    if (!src.prefix().equals(dst.prefix())) dst.prefix(src.prefix());
    if (!src.suffix().equals(dst.suffix())) dst.suffix(src.suffix());
    if (src.hasColor()) {
      // Colors are set through the nearest named color, and a source without color clears it on
      // the target.
      if (!dst.hasColor() || !src.color().equals(dst.color())) dst.color(NamedTextColor.nearestTo(src.color()));
    } else if (dst.hasColor()) {
      dst.color(null);
    }
    if (src.allowFriendlyFire() != dst.allowFriendlyFire()) dst.setAllowFriendlyFire(src.allowFriendlyFire());
    if (src.canSeeFriendlyInvisibles() != dst.canSeeFriendlyInvisibles())
      dst.setCanSeeFriendlyInvisibles(src.canSeeFriendlyInvisibles());
    for (Team.Option o : Team.Option.values()) {
      Team.OptionStatus s = src.getOption(o);
      if (s != dst.getOption(o)) dst.setOption(o, s);
    }
    Set<String> want = src.getEntries(), have = dst.getEntries();
    // Members are diffed both ways so only stale entries are removed and only new ones added.
    if (!want.equals(have)) {
      for (String e : have) if (!want.contains(e)) dst.removeEntry(e);
      for (String e : want) if (!have.contains(e)) dst.addEntry(e);
    }
  }
}
