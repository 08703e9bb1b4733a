// Paper/Bukkit API stand-in.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.block.BlockState;
import org.bukkit.event.Event;

/**
 * Only the block list is held here; Bukkit's event also gives location and species.
 */
public record StructureGrowEvent(List<BlockState> getBlocks) implements Event {
}
