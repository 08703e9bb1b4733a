// Paper/Bukkit API stand-in.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, cannot be cancelled.
 */
public record BlockExplodeEvent(List<Block> blockList) implements Event {
}
