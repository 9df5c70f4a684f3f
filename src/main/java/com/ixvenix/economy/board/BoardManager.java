/*
 * Chooses and paints a private scoreboard for each online player from a once-per-tick loop started
 * by load. Each pass reads the current BoardSettings and skips players who opted out, are still in
 * the join delay, or show another plugin's board. For the rest it either reuses the board last
 * chosen or re-picks one through pick, then hands title and line painting to PlayerBoard.
 * Listeners feed the loop: joins start the delay, world and balance changes mark players dirty for
 * an immediate re-pick, and quits drop all per-player state.
 */
package com.ixvenix.economy.board;

import com.ixvenix.economy.api.event.BalanceChangeEvent;
import com.ixvenix.economy.core.EconomyService;
import com.ixvenix.economy.hook.SuiteHooks;
import com.ixvenix.economy.util.PlayerPrefs;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Drives per-player scoreboards for the whole suite.
 *
 * <p>A single loop running every tick decides which board each player should see
 * and repaints titles and lines when they change. Boards are {@code Scoreboard}
 * instances rather than objectives on the main board, so players who already show
 * another scoreboard are left alone when {@code respect-other-scoreboards} is on.
 */
public final class BoardManager implements Listener {

    private final JavaPlugin plugin;
    private final PlayerPrefs prefs;
    private final Placeholders placeholders;
    private final ChangeTracker changes = new ChangeTracker();
    /**
     * Per-player board state; detach removes an entry whenever the player should no longer see one
     * of these boards.
     */
    private final Map<UUID, PlayerBoard> boards = new HashMap<>();
    /**
     * Loop tick at which each player joined, kept until quit; once the delay has passed, the check
     * in tick simply stays false.
     */
    private final Map<UUID, Long> joinTick = new HashMap<>();
    /** Players whose board must be re-chosen now, ahead of the periodic pass. */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();

    /**
     * Replaced wholesale by load; tick copies it into a local once, so a whole pass uses one
     * configuration.
     */
    private volatile BoardSettings settings = new BoardSettings();
    private BukkitTask task;
    private long tick;

    public BoardManager(JavaPlugin plugin, EconomyService eco, PlayerPrefs prefs, SuiteHooks hooks) {
        this.plugin = plugin;
        this.prefs = prefs;
        this.placeholders = new Placeholders(eco, hooks, changes);
    }

    public Placeholders placeholders() {
        return placeholders;
    }

    public BoardSettings settings() {
        return settings;
    }

    /** (Re)load {@code scoreboard.yml} and start the loop if it is not running yet. */
    public void load() {
        // A missing file is first written from the bundled default, so a fresh install starts from
        // the shipped settings.
        java.io.File f = new java.io.File(plugin.getDataFolder(), "scoreboard.yml");
        if (!f.exists()) {
            plugin.saveResource("scoreboard.yml", false);
        }
        BoardSettings s = BoardSettings.load(YamlConfiguration.loadConfiguration(f), plugin.getLogger());
        this.settings = s;
        placeholders.settings(s);
        changes.showSeconds(s.changeSeconds);
        // Clearing each board id also makes the next pass re-pick, since a reloaded file may have
        // removed or changed the board a player was on.
        for (PlayerBoard pb : boards.values()) {
            pb.reset(null); // titles and lines may have changed
            pb.numbers(s.hideNumbers);
        }
        // The timer is created once; later reloads only swap the settings and leave the running
        // loop in place.
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        }
        plugin.getLogger().info(s.enabled
                ? "Scoreboard on with " + s.boards.size() + " board(s): " + String.join(", ", s.boards.keySet()) + "."
                : "Scoreboard is turned off in scoreboard.yml.");
    }

    /**
     * Cancels the loop and returns every player who still shows one of these boards to the main
     * scoreboard, so a later load starts a new loop from scratch.
     */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            detach(p);
        }
        boards.clear();
    }

    private void tick() {
        // The loop keeps its own tick count, which drives animation frames, the staggered
        // re-evaluation and the join delay.
        tick++;
        BoardSettings s = settings;
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();

            // Players who switched the board off, are in a disabled world or lack permission are
            // detached on every pass, so turning it off takes effect on the next tick.
            if (!s.enabled || !wantsBoard(p, s)) {
                detach(p);
                continue;
            }
            Long joined = joinTick.get(id);
            // With join-delay-ticks 10 and a join at tick 500, the player is skipped through tick
            // 509 and first gets a board at tick 510.
            if (joined != null && tick - joined < s.joinDelayTicks) {
                continue;
            }

            PlayerBoard pb = boards.get(id);
            Scoreboard current = p.getScoreboard();
            // Not ours, and not something we put there: someone else's scoreboard.
            if (s.respectOthers && current != main && (pb == null || current != pb.scoreboard)) {
                continue;
            }

            // Staggered re-evaluation, so a thousand players do not evaluate on one tick.
            boolean update = tick % s.updateTicks == Math.abs(id.hashCode()) % s.updateTicks
                    || dirty.remove(id)
                    || pb == null;

            // With updateTicks 10 and a hash remainder of 3, a player is re-evaluated on ticks 3,
            // 13, 23 and so on; a dirty mark or a missing board forces it sooner.
            BoardDef def;
            // pb is non-null here because a missing board forces update; a null boardId after a
            // reset also forces a fresh pick.
            if (!update && pb.boardId != null) {
                def = s.boards.get(pb.boardId);
            } else {
                def = pick(p, s);
            }
            // No board matched, so any board the player had is taken away.
            if (def == null) {
                detach(p);
                continue;
            }

            // The new board is stored and, when enabled, given the mirrored teams before the
            // player is switched onto it.
            if (pb == null) {
                pb = new PlayerBoard(s.hideNumbers);
                boards.put(id, pb);
                if (s.mirrorTeams) {
                    pb.mirrorTeams();
                }
                p.setScoreboard(pb.scoreboard);
            }

            // A switch to another board, or a board reset by load or refreshAll, clears the old
            // content and forces a full repaint.
            if (!def.id().equals(pb.boardId)) {
                pb.reset(def.id());
                update = true;
            }
            // Between evaluations only a changed animation frame triggers a repaint, so static
            // titles and lines are not rewritten every tick.
            if (update || pb.titleFrameChanged(def, tick)) {
                pb.title(placeholders, p, def, tick);
            }
            if (update || pb.lineFramesChanged(def, tick)) {
                pb.lines(placeholders, p, def, tick);
            }

            // Teams change rarely; a slow mirror keeps them in sync.
            if (s.mirrorTeams && (tick + id.hashCode()) % 20 == 0) {
                pb.mirrorTeams();
            }
        }
    }

    /** Whether this player should see a board at all: preferences, world and permission. */
    private boolean wantsBoard(Player p, BoardSettings s) {
        // Without stored preferences, the shown-by-default setting decides.
        PlayerPrefs.Prefs pr = prefs.peek(p.getUniqueId());
        boolean hidden = pr == null ? !s.defaultShown : pr.boardHidden;
        if (hidden) {
            return false;
        }
        // The world name is lowercased to match the lowercased disabled-worlds set.
        if (s.disabledWorlds.contains(p.getWorld().getName().toLowerCase(java.util.Locale.ROOT))) {
            return false;
        }
        return p.hasPermission("botchedeconomy.scoreboard");
    }

    /** The board a player should see, or {@code null} for none. */
    public BoardDef pick(Player p, BoardSettings s) {
        // A board the player chose wins if it still exists; an empty or unknown choice falls
        // through to automatic selection.
        PlayerPrefs.Prefs pr = prefs.peek(p.getUniqueId());
        if (pr != null && !pr.board.isEmpty()) {
            BoardDef forced = s.boards.get(pr.board);
            if (forced != null) {
                return forced; // the player's own choice
            }
        }
        String world = p.getWorld().getName().toLowerCase(java.util.Locale.ROOT);
        // ordered is sorted by priority descending, so the first board whose world filter,
        // permission and condition all pass wins; empty worlds or an empty permission means no
        // restriction.
        for (BoardDef d : s.ordered) {
            if (!d.worlds().isEmpty() && !d.worlds().contains(world)) {
                continue;
            }
            if (!d.permission().isEmpty() && !p.hasPermission(d.permission())) {
                continue;
            }
            if (Condition.test(placeholders, p, d.condition())) {
                return d;
            }
        }
        return null;
    }

    private void detach(Player p) {
        // The state is dropped either way, but the main scoreboard is restored only if the player
        // still shows this board, so a scoreboard set elsewhere stays in place.
        PlayerBoard pb = boards.remove(p.getUniqueId());
        if (pb != null && p.getScoreboard() == pb.scoreboard) {
            p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    /** Mark a player for an immediate re-evaluation. */
    public void refresh(UUID id) {
        dirty.add(id);
    }

    /**
     * Clearing every board id makes each player's next pass re-pick and fully repaint, unlike
     * refresh, which marks a single player.
     */
    public void refreshAll() {
        for (PlayerBoard pb : boards.values()) {
            pb.reset(null);
        }
    }

    public boolean showing(Player p) {
        PlayerBoard pb = boards.get(p.getUniqueId());
        return pb != null && p.getScoreboard() == pb.scoreboard;
    }

    public String currentBoard(Player p) {
        PlayerBoard pb = boards.get(p.getUniqueId());
        return pb == null ? null : pb.boardId;
    }

    // ---- listeners ----

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // The first board waits until join-delay-ticks have passed.
        joinTick.put(e.getPlayer().getUniqueId(), tick);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Drops all per-player state, including recent balance changes; a leaving player's
        // scoreboard is not touched.
        boards.remove(id);
        joinTick.remove(id);
        dirty.remove(id);
        changes.forget(id);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent e) {
        // A world change can alter which world filters pass, so the board is re-picked on the next
        // tick.
        dirty.add(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBalance(BalanceChangeEvent e) {
        // The change is stored first, so the repaint triggered by the dirty mark can already show
        // it.
        changes.record(e.account(), e.currency().id(), e.change());
        dirty.add(e.account()); // show the change immediately
    }
}
