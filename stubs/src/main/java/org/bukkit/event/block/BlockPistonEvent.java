/* Stand-in for the Paper API's org.bukkit.event.block.BlockPistonEvent (the stand-in has no pistons moving on their own). */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean c) { cancelled = c; }
    private final List<Block> blocks;

    public BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) { super(piston); this.blocks = blocks; }

    public List<Block> getBlocks() { return blocks; }
}
