// Paper/Bukkit API stand-in.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, has no entity.
 */
public record EntityChangeBlockEvent(Block getBlock) implements Event {
}
