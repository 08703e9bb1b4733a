// Paper/Bukkit API stand-in.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, has no new state.
 */
public record BlockGrowEvent(Block getBlock) implements Event {
}
