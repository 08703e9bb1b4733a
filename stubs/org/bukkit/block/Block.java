// Paper/Bukkit API stand-in.
package org.bukkit.block;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public record Block(World getWorld, int getX, int getY, int getZ) {

    public BlockData getBlockData() {
        return getWorld.blocks.getOrDefault(List.of(getX, getY, getZ), Bukkit.createBlockData("air"));
    }

    /**
     * applyPhysics is ignored here; Bukkit runs physics updates when it is true.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        getWorld.blocks.put(List.of(getX, getY, getZ), data);
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public Block getRelative(BlockFace face) {
        return new Block(getWorld, getX + face.x, getY + face.y, getZ + face.z);
    }
}
