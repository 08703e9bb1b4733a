// Paper/Bukkit API stand-in.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, OAK_PLANKS, OAK_STAIRS, GLASS, WATER;

    public boolean isAir() {
        return name().endsWith("AIR");
    }
}
