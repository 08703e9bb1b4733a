// Paper/Bukkit API stand-in.
package org.bukkit;

import java.util.Collection;
import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

public final class Bukkit {

    static Server server;

    public static Server getServer() {
        return server;
    }

    public static World getWorld(String name) {
        // This stub knows only the one server world; Bukkit searches every loaded world.
        return server.world.getName().equals(name) ? server.world : null;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players;
    }

    public static BlockData createBlockData(String data) {
        String text = data.toLowerCase(Locale.ROOT).replaceFirst("^minecraft:", "");
        int bracket = text.indexOf('[');
        if (bracket >= 0 && !text.endsWith("]")) {
            throw new IllegalArgumentException(data);
        }
        String type = bracket < 0 ? text : text.substring(0, bracket);
        return new BlockData(Material.valueOf(type.toUpperCase(Locale.ROOT)), text.substring(type.length()));
    }
}
