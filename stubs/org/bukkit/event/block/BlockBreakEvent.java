// Paper/Bukkit API stand-in.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, has no player or cancelling.
 */
public record BlockBreakEvent(Block getBlock) implements Event {
}
