/* Stand-in for the Paper API's org.bukkit.event.player.PlayerQuitEvent. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private Component quitMessage;

    public PlayerQuitEvent(Player player, Component quitMessage) { super(player); this.quitMessage = quitMessage; }

    /**
     * The quit message is read-only in this stub, while Paper also offers quitMessage(Component)
     * to change it.
     */
    public Component quitMessage() { return quitMessage; }
}
