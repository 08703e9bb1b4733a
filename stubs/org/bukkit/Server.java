// Paper/Bukkit API stand-in.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The server and its host: the world {@code world}, the op {@code admin} at 0 64 0, and the plugin
 * that plugin.yml names, in {@code <dir>/plugins/<name>}; main runs 20 ticks a second.
 */
public class Server {

    final List<Player> players = new ArrayList<>();
    public final Map<String, Command> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    public final World world = new World("world");
    public final Player admin = join(world, 0, 64, 0, true);
    public final JavaPlugin plugin;

    public Server(File dir) throws ReflectiveOperationException {
        // Each new Server replaces the static one, whereas Bukkit.setServer refuses a second
        // server.
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        ((Map<String, Map<String, String>>) description.get("commands"))
                .forEach((name, command) -> commands.put(name, new Command(command.get("permission"))));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(new File(dir, "plugins/" + name), name);
        plugin.setEnabled(true);
    }

    public Player join(World world, int x, int y, int z, boolean op) {
        Player player = new Player(new Location(world, x, y, z), op, new ArrayList<>());
        players.add(player);
        return player;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = commands.get(words[0]);
        // A command with no permission still asks hasPermission, which for a Player here is just
        // op, while Bukkit lets anyone run such a command; a false return from onCommand, which
        // Bukkit answers with the usage text, is ignored.
        if (command == null || !sender.hasPermission(command.permission)) {
            sender.sendMessage(Component.text("Unknown command, or no permission."));
        } else {
            command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** A console line, run as the admin on the tick thread. */
    public void handle(String line) {
        String[] words = line.trim().split(" +");
        if (line.startsWith("/")) {
            dispatchCommand(admin, line.substring(1));
            return;
        }
        Block block = world.getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        BlockState before = new BlockState(block, block.getBlockData());
        switch (words[0]) {
            case "place" -> {
                block.setBlockData(Bukkit.createBlockData(words[4]), true);
                pluginManager.callEvent(new BlockPlaceEvent(block, before));
            }
            case "break" -> {
                pluginManager.callEvent(new BlockBreakEvent(block));
                block.setBlockData(Bukkit.createBlockData("air"), true);
                world.dropItem(new Location(world, block.getX() + 0.5, block.getY(), block.getZ() + 0.5));
            }
            default -> System.out.println(before.getBlockData().getAsString());
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"));
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(input::add);
            input.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.currentTimeMillis() + 50;
            for (String line = input.poll(); line != null; line = input.poll()) {
                if (line.trim().equals("stop")) {
                    server.plugin.setEnabled(false);
                    System.exit(0);
                }
                try {
                    server.handle(line);
                } catch (RuntimeException ex) {
                    System.out.println("Try: place X Y Z DATA | break X Y Z | block X Y Z | /mapreset | stop");
                }
            }
            server.scheduler.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }
}
