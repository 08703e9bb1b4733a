// Paper/Bukkit API stand-in.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public record BlockState(Block getBlock, BlockData getBlockData) {
}
