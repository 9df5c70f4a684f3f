/* Stand-in for the Paper API's org.bukkit.event.player.PlayerJoinEvent. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private Component joinMessage;

    public PlayerJoinEvent(Player player, Component joinMessage) { super(player); this.joinMessage = joinMessage; }

    /**
     * The join message is read-only in this stub, while Paper also offers joinMessage(Component)
     * to change it.
     */
    public Component joinMessage() { return joinMessage; }
}
