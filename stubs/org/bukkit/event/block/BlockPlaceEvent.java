// Paper/Bukkit API stand-in.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Event;

/** A class, not a record, so that BlockMultiPlaceEvent can extend it. */
public class BlockPlaceEvent implements Event {

    private final Block placed;
    private final BlockState replaced;

    public BlockPlaceEvent(Block placed, BlockState replaced) {
        this.placed = placed;
        this.replaced = replaced;
    }

    public Block getBlock() {
        return placed;
    }

    public BlockState getBlockReplacedState() {
        return replaced;
    }
}
