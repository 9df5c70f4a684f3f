/* Stand-in for the Paper API's org.bukkit.event.block.BlockPistonExtendEvent. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

public class BlockPistonExtendEvent extends BlockPistonEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * The direction goes to the parent, which drops it in this stub. Paper keeps it for
     * getDirection.
     */
    public BlockPistonExtendEvent(Block piston, List<Block> blocks, BlockFace direction) { super(piston, blocks, direction); }
}
