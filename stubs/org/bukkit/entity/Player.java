// Paper/Bukkit API stand-in.
package org.bukkit.entity;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** An op may do everything; what a player is sent is printed and kept. */
public record Player(Location getLocation, boolean op, List<String> received) implements CommandSender {

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(Component message) {
        received.add(PlainTextComponentSerializer.plainText().serialize(message));
        System.out.println(received.get(received.size() - 1));
    }
}
