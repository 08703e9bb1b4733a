// Paper/Bukkit API stand-in.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;

public record BlockData(Material getMaterial, String states) {

    public String getAsString() {
        return "minecraft:" + getMaterial.name().toLowerCase(Locale.ROOT) + states;
    }

    public boolean matches(BlockData other) {
        // Exact equality; Bukkit ignores unset states.
        return equals(other);
    }
}
