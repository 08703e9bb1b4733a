// Paper/Bukkit API stand-in.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, has no entity.
 */
public record EntityExplodeEvent(List<Block> blockList) implements Event {
}
