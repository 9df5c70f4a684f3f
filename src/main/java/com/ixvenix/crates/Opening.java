/*
 * Plays one crate opening for one player at one pedestal spot. start() claims the spot, sets up
 * the base and lid displays, hides nearby foreign displays and schedules tick() to run every tick.
 * tick() advances a counter t and fires each stage when t reaches its fixed moment; the reel step
 * moments and the reveal moment are precomputed from STEPS in the constructor. Every spawned
 * display is recorded in parts and every hidden one in hidden, so end() can undo both in one
 * place. The given and done flags make give() and end() idempotent, so finishNow() can be called
 * at any moment, even after the reveal has already given the prize.
 */
package com.ixvenix.crates;

import com.ixvenix.crates.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One crate opening, played as a timed sequence driven by a single 1-tick task.
 *
 * <p>Timeline (ticks):
 * <pre>
 *  2      the key flies in to the lock
 * 11      the key turns in the lock
 * 17      the key vanishes and the lid tilts open on its hinge
 * 25      the reel starts - 3 item plates side by side above the open top
 * 27..L   the reel steps through STEPS, slowing down; the second-to-last step queues
 *         the real prize and the last step puts it on the middle plate
 * L+4     reveal: the outer plates drop away, the prize glows in its rarity colour with
 *         a caption above it, effects grow with rarity, and the prize is given
 * +34     the prize sinks and the lid closes
 * +44     every entity it made is removed and hidden displays are shown again
 * </pre>
 * finishNow() gives the prize and cleans up at once. The give happens exactly once.
 */
public final class Opening {
    /** Gaps between reel steps (ticks); they grow so the reel slows down. */
    static final int[] STEPS = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 7, 9};
    /**
     * Stage moments in ticks of t. HOLD is the gap from the reveal to the close, and CLOSE_TIME
     * plus 2 more ticks is the gap from the close to end().
     */
    static final int KEY_IN = 2, KEY_TURN = 11, LID_OPEN = 17, REEL = 25, HOLD = 34, CLOSE_TIME = 8;
    /**
     * The lid rotates about this point instead of its own origin, so its edge stays fixed while it
     * swings; see lidAt.
     */
    static final Vector3f HINGE = new Vector3f(0, 0.125f, -0.47f); // the lid's hinge point in local units

    private final BotchedCrates plugin;
    public final Player player;
    public final Spot spot;
    public final CrateDef crate;
    public final Reward reward;
    /**
     * When true, the opening brings its own base display and leaves the spot's base, nearby
     * displays and the spot refresh alone.
     */
    private final boolean temp;
    /**
     * Removed together in end(); the sets to null on failed spawns are not tracked, so removal
     * skips null entries.
     */
    private final List<Entity> parts = new ArrayList<>(); // everything spawned for this opening

    /**
     * These are hidden per player, not removed, so end() can show them again to everyone online.
     */
    private final List<Entity> hidden = new ArrayList<>(); // entities we hid from display, to restore
    private ItemDisplay key, lid, tempBase;
    private final ItemDisplay[] reel = new ItemDisplay[3]; // left, middle (the winner), right
    private TextDisplay label;
    private BukkitTask task;
    /**
     * given guards the single give, and done stops tick() and makes end() run only once.
     */
    private boolean given, done;
    /**
     * Tick counter, starting at 0 and incremented before any stage check, so the first tick sees t
     * == 1.
     */
    private int t;
    private int revealAt; // tick of the reveal, computed from STEPS

    /**
     * Absolute tick of each reel step, filled once in the constructor; stepAt[i] matches STEPS[i].
     */
    private final int[] stepAt = new int[STEPS.length];

    Opening(BotchedCrates plugin, Player player, Spot spot, CrateDef crate, Reward reward, boolean temp) {
        this.plugin = plugin; this.player = player; this.spot = spot;
        this.crate = crate; this.reward = reward; this.temp = temp;
        // With the current STEPS the gaps sum to 65, so steps fall on ticks 29 through 92. The
        // reveal then falls on 96, the close on 130 and end() on 140, which is also what length()
        // returns.
        int at = REEL + 2;
        for (int i = 0; i < STEPS.length; i++) { at += STEPS[i]; stepAt[i] = at; }
        this.revealAt = at + 4;
    }

    /**
     * Total ticks from start to end(): revealAt + HOLD for the close, then CLOSE_TIME + 2 until
     * end() fires.
     */
    public int length() { return revealAt + HOLD + CLOSE_TIME + 2; }

    void start() {
        // Marks the spot as busy before anything is spawned; end() clears it only if it still
        // points at this opening.
        spot.busy = this; // mark the spot as in use
        if (plugin.crates().isTier(spot.crate)) spot.shownSkill = crate.modelSkill();
        Location c = spot.center();
        String tier = crate.modelTier();
        // A temporary opening spawns its own base, visible to all since base is true. Otherwise
        // the spot's existing base display just has its item swapped.
        if (temp) tempBase = spawnItem(c, Spots.baseItem(tier, crate.modelSkill(), spot.look, true), true);
        else if (spot.base != null && spot.base.isValid())
            spot.base.setItemStack(Spots.baseItem(tier, crate.modelSkill(), spot.look, true));
        lid = spawnItem(c, Spots.lidItem(tier, spot.look), false);
        // The lid is shown only to online players for whom Spots.art returns true; later viewers
        // rely on show(Player).
        lid.setVisibleByDefault(false);
        for (Player p : Bukkit.getOnlinePlayers()) if (Spots.art(p)) p.showEntity(plugin.host(), lid);

        // hide other display entities above the pedestal so they don't cover the animation
        if (!temp) for (Entity e : c.getWorld().getNearbyEntities(c.clone().add(0, 1.6, 0), 0.9, 1.4, 0.9)) {
            // Displays carrying the spots tag are skipped, which includes every part this opening
            // spawns, since each one is tagged "opening".
            if (e instanceof Display && !e.getPersistentDataContainer().has(plugin.spots().tag(), PersistentDataType.STRING)) {
                hidden.add(e);
                for (Player p : Bukkit.getOnlinePlayers()) p.hideEntity(plugin.host(), e);
            }
        }
        c.getWorld().playSound(c, Sound.BLOCK_CHEST_LOCKED, 0.6f, 1.4f);
        // Starts after a 1-tick delay and repeats every tick until end() cancels it.
        task = Bukkit.getScheduler().runTaskTimer(plugin.host(), this::tick, 1L, 1L);
    }

    /** Shows the (hidden-by-default) lid to a player. */
    void show(Player p) { if (lid != null && lid.isValid()) p.showEntity(plugin.host(), lid); }

    /**
     * Every part is non-persistent and tagged, and is added to parts so end() removes it. Parts
     * other than the base start hidden and appear only to players they are explicitly shown to.
     */
    private ItemDisplay spawnItem(Location at, ItemStack it, boolean base) {
        ItemDisplay d = at.getWorld().spawn(at, ItemDisplay.class, e -> {
            e.setPersistent(false);
            e.setItemStack(it);
            e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            e.setRotation(spot.yaw, 0f);
            e.setBillboard(Display.Billboard.FIXED);
            if (!base) e.setVisibleByDefault(false); // only players it is shown to can see it
            e.getPersistentDataContainer().set(plugin.spots().tag(), PersistentDataType.STRING, "opening");
        });
        parts.add(d);
        return d;
    }

    /**
     * Builds a transform with uniform scale and an identity right rotation.
     */
    private static Transformation tf(Vector3f move, Quaternionf rot, float scale) {
        return new Transformation(move, rot, new Vector3f(scale, scale, scale), new Quaternionf());
    }

    /**
     * With the delay set to 0, the client interpolates from the current transform to the new one
     * over the given ticks. Missing or removed displays are ignored, so late scheduled calls are
     * harmless.
     */
    private static void animate(Display d, int ticks, Transformation to) {
        if (d == null || !d.isValid()) return;
        d.setInterpolationDelay(0);
        d.setInterpolationDuration(ticks);
        d.setTransformation(to);
    }

    /** Lid transform rotating by degrees-open about the hinge point. */
    private static Transformation lidAt(float degrees) {
        Quaternionf r = new Quaternionf().rotateX((float) Math.toRadians(degrees));
        // Rotating the hinge point alone shows where a spin about the display origin would move
        // it. The translation HINGE minus that point puts the hinge back in place, so the rotation
        // pivots about it. At 0 degrees the translation is zero and the lid sits closed.
        Vector3f turned = r.transform(new Vector3f(HINGE)); // where the hinge would be after pure spin
        return tf(new Vector3f(HINGE).sub(turned), r, 1f);   // so re-translate it back (scale is 1)
    }

    private void tick() {
        if (done) return;
        t++;
        // Quitting or losing the spot centre cuts the animation short but still gives the prize.
        if (!player.isOnline()) { finishNow(); return; }
        Location c = spot.center();
        if (c == null) { finishNow(); return; }

        // Each stage fires on an exact match with t, so each one runs only once per opening.
        if (t == KEY_IN) keyIn();
        if (t == KEY_TURN) {
            // Yaw and pitch of 90 degrees each turn the key a quarter in the lock at the same
            // position it flew to.
            Quaternionf q = new Quaternionf().rotateY((float) Math.toRadians(90)).rotateX((float) Math.toRadians(90));
            animate(key, 4, tf(new Vector3f(0, 0.14f, 0.58f), q, 0.55f)); // the turn in the lock
            c.getWorld().playSound(c, Sound.BLOCK_IRON_TRAPDOOR_OPEN, 0.7f, 1.6f);
        }
        if (t == LID_OPEN) {
            if (key != null) key.remove();
            animate(lid, 8, lidAt(-105)); // tilt back over the box
            c.getWorld().playSound(c, Sound.BLOCK_CHEST_OPEN, 0.9f, 0.9f);
            c.getWorld().spawnParticle(Particle.END_ROD, spot.local(0, 0.55, 0), 12, 0.25, 0.1, 0.25, 0.04);
        }
        if (t == REEL) startReel();
        for (int i = 0; i < stepAt.length; i++) if (t == stepAt[i]) step(i);
        // Every third tick between the reel start and the reveal, a few dust particles in the tier
        // colour rise from the open top.
        if (t > REEL && t < revealAt && (t % 3 == 0))
            c.getWorld().spawnParticle(Particle.DUST, spot.local(0, 0.55, 0), 3, 0.25, 0.05, 0.25, 0,
                    new Particle.DustOptions(rgb(plugin.crates().tierColor(crate.tier)), 1f));

        if (t == revealAt) reveal();
        if (t == revealAt + HOLD) close();
        // The check uses >= rather than ==, so end() still fires even if the exact tick were
        // skipped.
        if (t >= revealAt + HOLD + CLOSE_TIME + 2) end();
    }

    /**
     * The key spawns 1.5 units out in front and fully bright, then slides to the lock. The move
     * starts one tick after spawning so the start transform is already on clients before the
     * interpolation begins. It arrives on tick 11, in time for KEY_TURN.
     */
    private void keyIn() {
        Location c = spot.center();
        key = c.getWorld().spawn(c, ItemDisplay.class, e -> {
            e.setPersistent(false);
            e.setItemStack(plugin.keys().create(crate, 1, false));
            e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            e.setRotation(spot.yaw, 0f);
            e.setBrightness(new Display.Brightness(15, 15));
            e.getPersistentDataContainer().set(plugin.spots().tag(), PersistentDataType.STRING, "opening");
            e.setTransformation(tf(new Vector3f(0, 0.35f, 1.5f), new Quaternionf().rotateY((float) Math.toRadians(90)), 0.55f));
        });
        parts.add(key);
        Bukkit.getScheduler().runTaskLater(plugin.host(), () -> animate(key, 8,
                tf(new Vector3f(0, 0.14f, 0.58f), new Quaternionf().rotateY((float) Math.toRadians(90)), 0.55f)), 1L);
        c.getWorld().playSound(c, Sound.ITEM_ARMOR_EQUIP_CHAIN, 0.8f, 1.3f);
    }

    private void startReel() {
        for (int i = 0; i < 3; i++) {
            // Each plate starts with a random pick from the crate, falling back to the real reward
            // when any() returns null.
            Reward r = plugin.crates().any(plugin, crate);
            int slot = i;
            // Plates sit 0.5 units apart, at -0.5, 0 and 0.5, and 0.95 above the spot.
            Location at = spot.local((i - 1) * 0.5, 0.95, 0.2); // side by side above the hole; middle = the winner
            reel[i] = at.getWorld().spawn(at, ItemDisplay.class, e -> {
                e.setPersistent(false);
                e.setItemStack(plugin.hooks().icon(r == null ? reward : r));
                e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GUI);
                e.setBillboard(Display.Billboard.VERTICAL);
                e.setBrightness(new Display.Brightness(15, 15));
                e.getPersistentDataContainer().set(plugin.spots().tag(), PersistentDataType.STRING, "opening");
                // Plates spawn tiny and low, then grow one tick later to 0.5 in the middle and
                // 0.36 at the sides.
                e.setTransformation(tf(new Vector3f(0, -0.4f, 0), new Quaternionf(), 0.05f));
            });
            parts.add(reel[i]);
            Bukkit.getScheduler().runTaskLater(plugin.host(), () ->
                    animate(reel[slot], 5, tf(new Vector3f(), new Quaternionf(), slot == 1 ? 0.5f : 0.36f)), 1L);
        }
    }

    /**
     * Shifts items right to left, like a conveyor, and fills the right plate with a new random
     * pick. On the second-to-last step the right plate gets the real reward, so the last shift
     * carries it into the middle. The last step also sets the middle directly to the reward.
     */
    private void step(int i) {
        boolean last = i == STEPS.length - 1;
        boolean beforeLast = i == STEPS.length - 2;
        // Returns early if the reel was never spawned.
        if (reel[0] == null) return;
        reel[0].setItemStack(reel[1].getItemStack());
        reel[1].setItemStack(reel[2].getItemStack());
        Reward next = beforeLast ? reward : plugin.crates().any(plugin, crate);
        reel[2].setItemStack(plugin.hooks().icon(next == null ? reward : next));
        if (last) reel[1].setItemStack(plugin.hooks().icon(reward));

        // Snapping to a bigger, raised plate with no interpolation and then easing back over one
        // tick less than the gap keeps each pop finished before the next step. For a gap of 2 the
        // ease lasts 1 tick; Math.max keeps it at least 1.
        reel[1].setInterpolationDuration(0); // pop the middle plate, then ease it back
        reel[1].setTransformation(tf(new Vector3f(0, 0.08f, 0), new Quaternionf(), 0.58f));
        Bukkit.getScheduler().runTaskLater(plugin.host(), () -> animate(reel[1],
                Math.max(1, STEPS[i] - 1), tf(new Vector3f(), new Quaternionf(), 0.5f)), 1L);

        // Pitch climbs linearly with the step index, from 0.6 at step 0 to 1.8 at step 19.
        float pitch = 0.6f + 1.2f * i / (STEPS.length - 1);
        Location c = spot.local(0, 0.9, 0.2);
        c.getWorld().playSound(c, Sound.BLOCK_NOTE_BLOCK_HAT, 0.7f, pitch);
        if (i % 3 == 0) c.getWorld().playSound(c, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.25f, pitch);
    }

    private void reveal() {
        Location at = spot.local(0, 0.95, 0.2);
        String color = plugin.rarityColor(reward.rarity);
        // Only indices 0 and 2 are touched here, the side plates. They shrink over 4 ticks and are
        // removed after 5, once the shrink has played.
        for (int i = 0; i < 3; i += 2) if (reel[i] != null) // the losers drop away
            animate(reel[i], 4, tf(new Vector3f(0, -0.3f, 0), new Quaternionf(), 0.01f));
        Bukkit.getScheduler().runTaskLater(plugin.host(), () -> {
            for (int j = 0; j < 3; j += 2) if (reel[j] != null) reel[j].remove();
        }, 5L);
        if (reel[1] != null) {
            reel[1].setItemStack(plugin.hooks().icon(reward));
            reel[1].setGlowing(true);
            reel[1].setGlowColorOverride(rgb(color));
            animate(reel[1], 8, tf(new Vector3f(0, 0.25f, 0), new Quaternionf(), 0.85f));
        }
        Location top = spot.local(0, 1.75, 0.2);
        label = top.getWorld().spawn(top, TextDisplay.class, e -> {
            e.setPersistent(false);
            e.setBillboard(Display.Billboard.CENTER);
            e.setShadowed(true);
            e.setBackgroundColor(Color.fromARGB(102, 0, 0, 0));
            e.text(Text.mini("<" + color + "><bold>" + Text.plain(reward.label(plugin)) + "</bold>\n<gray>"
                    + plugin.rarityName(reward.rarity)));
            e.getPersistentDataContainer().set(plugin.spots().tag(), PersistentDataType.STRING, "opening");
        });
        parts.add(label);

        // Effects scale with rarity. For example, r = 2 gives 60 dust and 40 end rods; r of 4 or
        // more adds totem particles, the firework twinkle and a lower pitch.
        int r = reward.rarityIndex();
        at.getWorld().spawnParticle(Particle.DUST, at, 30 + r * 15, 0.35, 0.35, 0.35, 0,
                new Particle.DustOptions(rgb(color), 1.4f));
        if (r >= 2) at.getWorld().spawnParticle(Particle.END_ROD, at, 20 + r * 10, 0.2, 0.3, 0.2, 0.08);
        if (r >= 4) at.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, at, 60, 0.3, 0.5, 0.3, 0.4);
        Sound s = switch (r) {
            case 0, 1 -> Sound.ENTITY_PLAYER_LEVELUP;
            case 2 -> Sound.BLOCK_AMETHYST_BLOCK_RESONATE;
            default -> Sound.UI_TOAST_CHALLENGE_COMPLETE;
        };
        at.getWorld().playSound(at, s, 0.9f, r >= 4 ? 0.9f : 1.2f);
        if (r >= 4) at.getWorld().playSound(at, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 0.8f, 1f);
        give(); // the prize goes to the player the moment it's revealed
    }

    private void close() {
        // The prize shrinks downward, and the caption is removed at once.
        if (reel[1] != null) animate(reel[1], 4, tf(new Vector3f(0, -0.3f, 0), new Quaternionf(), 0.01f));
        if (label != null) label.remove();
        animate(lid, 7, lidAt(0)); // the lid falls back shut
        Location c = spot.center();
        // The centre is captured now, so the delayed close sound plays where the lid was, 6 ticks
        // into its 7-tick fall.
        Bukkit.getScheduler().runTaskLater(plugin.host(), () -> {
            if (c != null) c.getWorld().playSound(c, Sound.BLOCK_CHEST_CLOSE, 0.8f, 1.0f);
        }, 6L);
    }

    private void give() {
        if (given) return;
        given = true;
        // The flag is set before the hand-over, so a re-entrant call cannot give twice.
        plugin.opener().give(player, crate, reward, true);
    }

    /** Hands over the prize and cleans up instantly. */
    public void finishNow() { give(); end(); }

    /**
     * Cancels the task, removes every part, shows the hidden displays again to everyone online,
     * frees the spot, restores its normal display unless temporary, and reports back to the
     * opener. The done flag makes repeated calls no-ops.
     */
    private void end() {
        if (done) return;
        done = true;
        if (task != null) task.cancel();
        for (Entity e : parts) if (e != null) e.remove();
        parts.clear();
        for (Entity e : hidden) if (e.isValid())
            for (Player p : Bukkit.getOnlinePlayers()) p.showEntity(plugin.host(), e);
        hidden.clear();
        if (spot.busy == this) spot.busy = null;
        if (!temp) plugin.spots().refresh(spot); // restore the spot's normal display
        plugin.opener().ended(this);
    }

    public boolean done() { return done; }

    /**
     * Parses an optional leading '#' and hex digits, so "#ff8800" becomes 0xff8800. Text that is
     * not hex gives white.
     */
    static Color rgb(String hex) {
        try { return Color.fromRGB(Integer.parseInt(hex.replace("#", ""), 16)); }
        catch (NumberFormatException e) { return Color.WHITE; }
    }
}
