// Paper/Bukkit API stand-in.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, has no player.
 */
public record PlayerBucketEmptyEvent(Block getBlock) implements Event {
}
