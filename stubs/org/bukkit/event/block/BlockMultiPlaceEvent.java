// Paper/Bukkit API stand-in.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {

    private final List<BlockState> replaced;

    public BlockMultiPlaceEvent(Block placed, List<BlockState> replaced) {
        super(placed, replaced.get(0));
        this.replaced = replaced;
    }

    /**
     * Returns the constructor's list itself, where Bukkit returns an immutable copy.
     */
    public List<BlockState> getReplacedBlockStates() {
        return replaced;
    }
}
