/*
 * Draws one player's sidebar on a private scoreboard that holds a single objective for the whole
 * session. Each row i is bound to the fixed entry ENTRIES[i]; the row's text lives in the score's
 * custom name and optional right-hand text in its number format. The caller uses titleFrameChanged
 * and lineFramesChanged to choose between title and lines, which resolve placeholders and touch
 * only rows whose text changed, and reset clears everything when the board definition is switched.
 * mirrorTeams copies the main scoreboard's teams onto this one.
 */
package com.ixvenix.economy.board;

import com.ixvenix.economy.util.Text;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * One player's sidebar. Diff-safe: the objective persists and only score entries whose
 * rendered content changed are touched, so an unchanged line is not resent.
 * Lines are encoded as invisible "§X§r" score entries, so equal text in two lines needs no
 * suffix; {@code <right>text} splits into a fixed number right-alignment.
 */
final class PlayerBoard {

  /**
   * Fifteen distinct entry names, one per row, so a row's identity never depends on its text and
   * two rows may show the same words.
   */
  private static final String[] ENTRIES = new String[BoardSettings.MAX_LINES];
  static {
    String codes = "0123456789abcdef";
    for (int i = 0; i < ENTRIES.length; i++) ENTRIES[i] = "§" + codes.charAt(i) + "§r";
  }

  final Scoreboard scoreboard;
  private final Objective objective;
  String boardId;
  private String lastTitle;
  private final List<String> lastLines = new ArrayList<>();
  /**
   * Animation frame index per line definition at the last draw; an empty array makes
   * lineFramesChanged report a change.
   */
  private int[] lastFrames = new int[0];
  private int lastTitleFrame = -1;
  private boolean numbersHidden;

  PlayerBoard(boolean hideNumbers) {
    scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
    objective = scoreboard.registerNewObjective("botched_sb", Criteria.DUMMY, Component.empty());
    objective.setDisplaySlot(DisplaySlot.SIDEBAR);
    numbers(hideNumbers);
  }

  void numbers(boolean hide) {
    // Writes only when the wanted state differs or no format is set yet, to avoid resending an
    // unchanged setting.
    if (hide != numbersHidden || objective.numberFormat() == null) {
      objective.numberFormat(hide ? NumberFormat.blank() : null);
      numbersHidden = hide;
    }
  }

  /** Switch to another board id: clear every score and cache. */
  void reset(String newBoard) {
    boardId = newBoard;
    lastTitle = null;
    lastTitleFrame = -1;
    // Only the rows drawn for the old board are cleared; the empty frame array forces the next
    // check to redraw.
    for (int i = 0; i < lastLines.size(); i++) scoreboard.resetScores(ENTRIES[i]);
    lastLines.clear();
    lastFrames = new int[0];
  }

  boolean titleFrameChanged(BoardDef def, long tick) {
    return def.title().index(tick) != lastTitleFrame;
  }

  boolean lineFramesChanged(BoardDef def, long tick) {
    List<BoardDef.Line> lines = def.lines();
    // A different line count means the definition changed, so a redraw is due regardless of
    // frames.
    if (lastFrames.length != lines.size()) return true;
    for (int i = 0; i < lines.size(); i++) {
      Animated a = lines.get(i).text();
      // Static lines never change frame, so only animated ones are compared.
      if (a.animated() && a.index(tick) != lastFrames[i]) return true;
    }
    return false;
  }

  void title(Placeholders ph, Player p, BoardDef def, long tick) {
    // The frame is stored before the text is compared, so a frame that renders to the same text is
    // not reported as changed again.
    lastTitleFrame = def.title().index(tick);
    String t = ph.apply(p, def.title().frame(tick));
    if (!t.equals(lastTitle)) {
      lastTitle = t;
      objective.displayName(Text.mini(t));
    }
  }

  void lines(Placeholders ph, Player p, BoardDef def, long tick) {
    List<BoardDef.Line> defs = def.lines();
    if (lastFrames.length != defs.size()) lastFrames = new int[defs.size()];
    List<String> shown = new ArrayList<>(defs.size());
    for (int i = 0; i < defs.size(); i++) {
      BoardDef.Line l = defs.get(i);
      // Frames are recorded for every definition, including lines hidden by their condition, so
      // indices stay aligned with the definition list.
      lastFrames[i] = l.text().index(tick);
      if (Condition.test(ph, p, l.condition())) {
        shown.add(ph.apply(p, l.text().frame(tick)));
      }
    }
    int size = shown.size();
    for (int i = 0; i < size; i++) {
      String line = shown.get(i);
      boolean isNew = i >= lastLines.size();
      if (isNew || !Objects.equals(lastLines.get(i), line)) {
        Score score = objective.getScore(ENTRIES[i]);
        // Scores run from size down to 1, so with three rows the top row gets 3 and the bottom 1,
        // and the sidebar's descending sort keeps definition order.
        if (isNew) score.setScore(size - i); // order by score descending == line order top-down
        // In "Coins<right>{balance}" the left part becomes the row name and the text after the
        // 7-character marker is shown as fixed right-aligned text; without a marker any earlier
        // right text is cleared.
        int right = line.indexOf("<right>");
        String left = right < 0 ? line : line.substring(0, right);
        score.customName(left.isEmpty() ? Component.empty() : Text.mini(left));
        score.numberFormat(right < 0 ? null
            : NumberFormat.fixed(Text.mini(line.substring(right + 7))));
        if (isNew) {
          lastLines.add(line);
        } else {
          lastLines.set(i, line);
        }
      }
    }
    // drop rows that are no longer shown (line removed or failed its condition)
    if (lastLines.size() > size) {
      // Rows beyond the new count are removed from the scoreboard and from the cache, for example
      // when a condition now fails.
      for (int i = size; i < lastLines.size(); i++) scoreboard.resetScores(ENTRIES[i]);
      lastLines.subList(size, lastLines.size()).clear();
    }
    // keep ordering correct if the number of rows changed
    for (int i = 0; i < size; i++) {
      Score s = objective.getScore(ENTRIES[i]);
      if (s.getScore() != size - i) s.setScore(size - i);
    }
  }

  /**
   * A player shown this scoreboard sees its teams rather than the main scoreboard's, so they are
   * copied here.
   */
  void mirrorTeams() {
    TeamMirror.sync(scoreboard);
  }
}
