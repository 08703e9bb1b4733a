// Paper/Bukkit API stand-in.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

public class World {

    private final String name;
    public final Map<List<Integer>, BlockData> blocks = new HashMap<>();
    private final List<Item> items = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /**
     * No item stack is dropped here, unlike Bukkit's dropItem, which takes one.
     */
    public void dropItem(Location location) {
        items.add(new Item(location, items));
    }

    public <T> List<T> getEntitiesByClass(Class<T> type) {
        return items.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getLocation().getWorld() == this).toList();
    }
}
