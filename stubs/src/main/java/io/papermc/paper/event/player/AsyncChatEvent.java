/* Stand-in for the Paper API's io.papermc.paper.event.player.AsyncChatEvent: a chat line, before it is shown to its viewers. */
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean c) { cancelled = c; }
    private final Set<Audience> viewers;
    private Component message;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async); this.viewers = viewers; this.message = message;
    }

    public Set<Audience> viewers() { return viewers; }
    /**
     * Unlike Paper's event, which also has a message(Component) setter and a renderer that
     * listeners can change, this stub only lets the message and viewers be read.
     */
    public Component message() { return message; }
}
