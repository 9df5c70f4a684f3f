/* Stand-in for the Paper API's org.bukkit.scoreboard.DisplaySlot. */
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR }
