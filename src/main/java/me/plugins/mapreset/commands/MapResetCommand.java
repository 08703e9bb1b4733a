/*
 * Routes the first argument of /mapreset, matched without regard to case, to MapManager: create,
 * list and reload stand alone, while delete, start, stop, reset and bake need the name of an
 * existing map as the second argument. Every reply goes through plugin.send, so its wording comes
 * from the messages section of config.yml, with the map name and other values filled in as
 * placeholders. The manager is fetched once in the constructor, so the plugin's MapManager must
 * already exist when this executor is built. onCommand always returns true, so the server never
 * prints its own usage line.
 */
package me.plugins.mapreset.commands;

import java.util.List;
import java.util.Locale;

import me.plugins.mapreset.MapReset;
import me.plugins.mapreset.managers.MapManager;
import me.plugins.mapreset.models.MapRegion;
import me.plugins.mapreset.utils.TimeUtils;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /mapreset}: the admin's way into MapManager, every reply through a message key. */
public class MapResetCommand implements CommandExecutor {

    private final MapReset plugin;
    private final MapManager manager;

    public MapResetCommand(MapReset plugin) {
        this.plugin = plugin;
        this.manager = plugin.getMapManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, sub is empty and matches none of the names, so the usage reply is
        // sent.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("create")) {
            create(sender, args);
        } else if (sub.equals("list")) {
            list(sender);
        } else if (sub.equals("reload")) {
            plugin.reload();
            plugin.send(sender, "reloaded");
        } else if (args.length < 2 || !List.of("delete", "start", "stop", "reset", "bake").contains(sub)) {
            plugin.send(sender, "usage");
        } else if (!manager.exists(args[1])) {
            plugin.send(sender, "unknown-map", Placeholder.unparsed("name", args[1]));
        } else {
            // getMap is only reached for a name that exists() has just confirmed.
            MapRegion region = manager.getMap(args[1]);
            // count stays 0 for every sub-command but bake, yet each reply gets a count
            // placeholder, so any of these messages may use it.
            int count = 0;
            switch (sub) {
                case "delete" -> manager.deleteMap(region);
                case "start" -> manager.startMap(region);
                case "stop" -> manager.stopMap(region);
                case "bake" -> count = manager.bakeChanges(region);
                default -> {
                    // MapManager tells the initiator how the reset goes.
                    manager.resetMap(region, sender);
                    return true;
                }
            }
            // The reply key is built from the sub-command: stop gives map-stop and bake gives
            // map-bake. Reset never gets here because it returns early.
            plugin.send(sender, "map-" + sub, Placeholder.unparsed("name", region.getName()),
                    Placeholder.unparsed("count", String.valueOf(count)));
        }
        return true;
    }

    /** Players only: the map lies in the player's world. */
    private void create(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.send(sender, "players-only");
            return;
        }
        // Eight arguments are create, the name and six coordinates; an optional ninth sets the
        // interval.
        if (args.length < 8) {
            plugin.send(sender, "usage");
            return;
        }
        String name = args[1];
        if (manager.exists(name)) {
            plugin.send(sender, "map-exists", Placeholder.unparsed("name", name));
            return;
        }
        int[] coords = new int[6];
        for (int i = 0; i < 6; i++) {
            try {
                coords[i] = Integer.parseInt(args[i + 2]);
            } catch (NumberFormatException ex) {
                plugin.send(sender, "not-a-number", Placeholder.unparsed("value", args[i + 2]));
                return;
            }
        }
        // Without a ninth argument, the manager's default interval is used; for example, 1h30m
        // parses as 3600 + 30 * 60 = 5400 seconds.
        long interval = args.length > 8 ? TimeUtils.parseSeconds(args[8]) : manager.getDefaultTimer();
        if (interval == -1) {
            plugin.send(sender, "invalid-time", Placeholder.unparsed("value", args[8]));
            return;
        }
        // Blocks are counted inclusively on each axis, so corners 0,0,0 and 9,4,9 give 10 * 5 * 10
        // = 500. The cast to long comes before the subtraction so that far-apart int coordinates
        // do not wrap.
        long volume = 1;
        for (int i = 0; i < 3; i++) {
            volume *= Math.abs((long) coords[i + 3] - coords[i]) + 1;
        }
        if (volume > manager.getMaxVolume()) {
            plugin.send(sender, "too-large", Placeholder.unparsed("volume", String.valueOf(volume)),
                    Placeholder.unparsed("max", String.valueOf(manager.getMaxVolume())));
            return;
        }
        // Both corners take the player's current world, because create has no world argument.
        World world = player.getLocation().getWorld();
        MapRegion region = manager.createMap(name, new Location(world, coords[0], coords[1], coords[2]),
                new Location(world, coords[3], coords[4], coords[5]), interval);
        plugin.send(sender, "map-created", Placeholder.unparsed("name", region.getName()),
                Placeholder.unparsed("time", TimeUtils.format(region.getIntervalSeconds())));
    }

    /** One line a map, worded by its state. */
    private void list(CommandSender sender) {
        if (manager.getMaps().isEmpty()) {
            plugin.send(sender, "list-empty");
            return;
        }
        for (MapRegion region : manager.getMaps()) {
            // Resetting is tested before running, so a map that is in both states is listed as
            // resetting.
            String state = region.isResetting() ? "resetting" : region.isRunning() ? "running" : "stopped";
            plugin.send(sender, "list-" + state,
                    Placeholder.unparsed("name", region.getName()),
                    Placeholder.unparsed("world", region.getWorldName()),
                    Placeholder.unparsed("time", TimeUtils.format(region.getSecondsRemaining())),
                    Placeholder.unparsed("count", String.valueOf(region.getTrackedCount())));
        }
    }
}
