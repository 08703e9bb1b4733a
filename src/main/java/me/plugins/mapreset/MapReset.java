package me.plugins.mapreset;

import me.plugins.mapreset.commands.MapResetCommand;
import me.plugins.mapreset.listeners.BlockTrackListener;
import me.plugins.mapreset.managers.MapManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin the server loads, and the one place where player-facing text is read. */
public class MapReset extends JavaPlugin {

    private MapManager mapManager;
    private BlockTrackListener trackListener;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        mapManager = new MapManager(this);
        mapManager.loadMaps();
        // The listener takes the manager in its constructor, so it comes second.
        trackListener = new BlockTrackListener(this);
        trackListener.register();
        getCommand("mapreset").setExecutor(new MapResetCommand(this));
        // Countdowns, warnings and due resets are checked once a second.
        getServer().getScheduler().runTaskTimer(this, mapManager::tick, 20L, 20L);
    }

    @Override
    public void onDisable() {
        // Unwritten blocks go back into the pending edits first, so that the save keeps them.
        mapManager.abortActiveResets();
        mapManager.saveMaps();
    }

    /** Re-reads config.yml: settings, messages and which change categories are tracked. */
    public void reload() {
        reloadConfig();
        mapManager.reloadSettings();
        trackListener.register();
    }

    public MapManager getMapManager() {
        return mapManager;
    }

    public Component getPrefix() {
        return getMessage("prefix");
    }

    /** Reads {@code messages.<key>} as MiniMessage; a missing key shows the key itself. */
    public Component getMessage(String key, TagResolver... placeholders) {
        return MiniMessage.miniMessage().deserialize(getConfig().getString("messages." + key, key), placeholders);
    }

    public void send(CommandSender sender, String key, TagResolver... placeholders) {
        sender.sendMessage(getPrefix().append(getMessage(key, placeholders)));
    }
}
