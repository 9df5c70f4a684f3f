/* Stand-in for the Paper API's org.bukkit.event.player.PlayerChangedWorldEvent. */
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerChangedWorldEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * from is dropped in this stub, while Paper keeps it for getFrom.
     */
    public PlayerChangedWorldEvent(Player player, World from) { super(player); }
}
