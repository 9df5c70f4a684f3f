/*
 * Holds one placed crate's block position, facing and runtime display state, and converts between
 * block coordinates, world Locations and the spot's own facing frame. The world is looked up by
 * name on every call, so center() and local() return null while it is unloaded. key() builds a
 * string from the world name and coordinates to identify the spot's stored state.
 */
package com.ixvenix.crates;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;

/**
 * One physical crate in the world. Several can carry the same crate id;
 * the opening is held per spot, not per crate.
 */
public final class Spot {

	public final String id;
	/** Codename of the crate this spot draws from. */
	public String crate;
	/** The look the spot is shown with. */
	public String look;
	public final String world;
	public final int x, y, z;
	/** Degrees of yaw. */
	public float yaw;
	/** Whether this is a hub spot. */
	public final boolean hub;

	/** Display entity for the crate's base. */
	ItemDisplay base;
	/** The name hovering above it. */
	TextDisplay label;
	/** The opening in progress here, or null when empty. */
	public Opening busy;
	/** Skill key the screen was last built for. */
	String shownSkill = "general";

	public Spot(String id, String crate, String look, String world, int x, int y, int z, float yaw, boolean hub) {
		this.id = id;
		// The codename is lowercased only here; later writes to the public field are stored as
		// given.
		this.crate = crate.toLowerCase(Locale.ROOT);
		this.look = look;
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.hub = hub;
	}

	public World w() {
		return Bukkit.getWorld(world);
	}

	/**
	 * Center of the block, facing the spot's yaw; null if the world isn't loaded.
	 */
	public Location center() {
		World w = w();
		return w == null ? null : new Location(w, x + .5, y + .5, z + .5, yaw, 0f);
	}

	public boolean is(Block b) {
		// The coordinates are compared before the world name, and a null block is never a match.
		return b != null && b.getX() == x && b.getY() == y && b.getZ() == z
				&& b.getWorld().getName().equals(world);
	}

	/**
	 * Whether the world is loaded and the spot's chunk with it.
	 */
	public boolean loaded() {
		World w = w();
		// Shifting right by 4 gives chunk coordinates and rounds negatives down, so block -1 falls
		// in chunk -1.
		return w != null && w.isChunkLoaded(x >> 4, z >> 4);
	}

	/**
	 * A point in the spot's own frame: {@code right} to the player's right
	 * along the facing, {@code forward} out toward them. Positive up.
	 */
	public Location local(double right, double up, double forward) {
		Location c = center();
		if (c == null) return null;
		// At yaw 0, forward is (0, 0, 1) and right is (-1, 0, 0), so local(1, 0, 0) lands at block
		// x - 0.5.
		double r = Math.toRadians(yaw);
		double fx = -Math.sin(r), fz = Math.cos(r);   // forward: unit toward the player
		double rx = -Math.cos(r), rz = -Math.sin(r);  // right, seen from standing there
		// add changes and returns the new Location that center() just made, so no shared object is
		// modified.
		return c.add(rx * right + fx * forward, up, rz * right + fz * forward);
	}

	/** Stable key for the spot's stored state: world and block coordinates. */
	public String key() {
		// A spot at 10, 64, -3 in "world" gives "world,10,64,-3".
		return world + "," + x + "," + y + "," + z;
	}
}
