package me.plugins.mapreset.models;

import org.bukkit.block.Block;

/** A pending edit's key, stored in maps.yml as {@code x,y,z}: no '=', where each entry is split. */
public record BlockPos(int x, int y, int z) {

    public static BlockPos of(Block block) {
        return new BlockPos(block.getX(), block.getY(), block.getZ());
    }

    public String serialize() {
        return x + "," + y + "," + z;
    }

    /** @return null for anything but three integers, so that the entry is skipped */
    public static BlockPos deserialize(String raw) {
        String[] parts = raw.split(",");
        try {
            return parts.length == 3
                    ? new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]))
                    : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
