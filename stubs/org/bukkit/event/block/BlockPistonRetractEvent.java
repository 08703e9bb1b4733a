// Paper/Bukkit API stand-in.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, cannot be cancelled.
 */
public record BlockPistonRetractEvent(List<Block> getBlocks, BlockFace getDirection) implements Event {
}
