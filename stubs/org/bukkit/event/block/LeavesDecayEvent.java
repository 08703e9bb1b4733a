// Paper/Bukkit API stand-in.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, cannot be cancelled.
 */
public record LeavesDecayEvent(Block getBlock) implements Event {
}
