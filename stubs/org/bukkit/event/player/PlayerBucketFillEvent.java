// Paper/Bukkit API stand-in.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Only the block is held here; Bukkit's event also carries the player.
 */
public record PlayerBucketFillEvent(Block getBlock) implements Event {
}
