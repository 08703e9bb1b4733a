// Paper/Bukkit API stand-in.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;

public record Item(Location getLocation, List<Item> world) {

    public void remove() {
        world.remove(this);
    }
}
