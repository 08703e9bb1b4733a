// Paper/Bukkit API stand-in.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, has no source block.
 */
public record BlockFromToEvent(Block getToBlock) implements Event {
}
