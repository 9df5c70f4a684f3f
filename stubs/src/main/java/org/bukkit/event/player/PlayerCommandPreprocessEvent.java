/* Stand-in for the Paper API's org.bukkit.event.player.PlayerCommandPreprocessEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean c) { cancelled = c; }
    private String message;

    /** The message includes the leading slash. */
    public PlayerCommandPreprocessEvent(Player player, String message) { super(player); this.message = message; }

    /**
     * The message is read-only in this stub, while Paper lets listeners rewrite the command with
     * setMessage.
     */
    public String getMessage() { return message; }
}
