/*
 * Registers block-change handlers chosen by the plugin's track.* config flags, and each handler
 * hands the affected blocks to the map manager's track or trackAll. register() can be called more
 * than once, since it first drops every handler tied to this listener before adding the enabled
 * ones. Every handler runs at MONITOR priority, with cancelled events skipped. Each run ends by
 * logging how many categories are enabled.
 */
package me.plugins.mapreset.listeners;

import java.util.function.Consumer;

import me.plugins.mapreset.MapReset;
import me.plugins.mapreset.managers.MapManager;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.world.StructureGrowEvent;

/**
 * Feeds the tracker. For every change category the admin did not switch on, we simply don't
 * listen for it — so disabled categories cost exactly nothing.
 *
 * <p>Listeners are registered dynamically so the config decides which ones exist; everything is
 * registered at MONITOR with cancelled events ignored, so we see the outcome of protection plugins.
 */
public class BlockTrackListener implements Listener {

    private final MapReset plugin;
    private final MapManager manager;

    public BlockTrackListener(MapReset plugin) {
        this.plugin = plugin;
        // The manager is read once, here; register() uses this stored reference and never fetches
        // it again.
        this.manager = plugin.getMapManager();
    }

    /** Removes an earlier registration and registers the enabled ones. */
    public void register() {
        // Without this, each further call would add a second copy of every handler, and every
        // change would be tracked once per registration.
        HandlerList.unregisterAll(this);
        FileConfiguration config = plugin.getConfig();
        // This counts enabled config flags, not handlers, so physics adds eight handlers but
        // counts once. With only the defaults, player-place is on and the rest are off, so the log
        // reads "Tracking 1 change category."
        int categories = 0;

        // Player placement is the only category that defaults to on. Every other flag defaults to
        // false.
        if (config.getBoolean("track.player-place", true)) {
            // BlockMultiPlaceEvent is a subclass; remember every replaced block, not just the first.
            on(BlockPlaceEvent.class, event -> {
                if (event instanceof BlockMultiPlaceEvent multi) {
                    for (BlockState state : multi.getReplacedBlockStates()) {
                        manager.track(state.getBlock(), state.getBlockData());
                    }
                } else {
                    // The event's block already holds the placed block, so the prior block data is
                    // taken from the replaced state.
                    manager.track(event.getBlock(), event.getBlockReplacedState().getBlockData());
                }
            });
            categories++;
        }
        if (config.getBoolean("track.player-break", false)) {
            on(BlockBreakEvent.class, event -> manager.track(event.getBlock()));
            categories++;
        }
        if (config.getBoolean("track.buckets", false)) {
            on(PlayerBucketEmptyEvent.class, event -> manager.track(event.getBlock()));
            // Filling the bucket reads the source block; track it before it disappears.
            on(PlayerBucketFillEvent.class, event -> manager.track(event.getBlock()));
            categories++;
        }
        if (config.getBoolean("track.explosions", false)) {
            on(EntityExplodeEvent.class, event -> manager.trackAll(event.blockList()));
            on(BlockExplodeEvent.class, event -> manager.trackAll(event.blockList()));
            categories++;
        }
        if (config.getBoolean("track.fire", false)) {
            on(BlockBurnEvent.class, event -> manager.track(event.getBlock()));
            on(BlockIgniteEvent.class, event -> manager.track(event.getBlock()));
            categories++;
        }
        if (config.getBoolean("track.liquid-flow", false)) {
            // The destination block is tracked because that is the block the flowing liquid
            // changes. The source block is left as it is.
            on(BlockFromToEvent.class, event -> manager.track(event.getToBlock()));
            categories++;
        }
        if (config.getBoolean("track.physics", false)) {
            on(BlockPistonExtendEvent.class, event -> {
                for (Block block : event.getBlocks()) {
                    manager.track(block);
                    // Tracking both the moved block and its neighbour one step along the event's
                    // direction covers the cell being vacated and the cell being filled.
                    manager.track(block.getRelative(event.getDirection()));
                }
            });
            on(BlockPistonRetractEvent.class, event -> {
                for (Block block : event.getBlocks()) {
                    manager.track(block);
                    manager.track(block.getRelative(event.getDirection()));
                }
            });
            on(LeavesDecayEvent.class, event -> manager.track(event.getBlock()));
            on(BlockFadeEvent.class, event -> manager.track(event.getBlock()));
            on(BlockFormEvent.class, event -> manager.track(event.getBlock()));
            on(BlockSpreadEvent.class, event -> manager.track(event.getBlock()));
            on(BlockGrowEvent.class, event -> manager.track(event.getBlock()));
            on(StructureGrowEvent.class, event -> {
                for (BlockState state : event.getBlocks()) {
                    // The event lists the planned states of the grown structure. getBlock() maps
                    // each state back to the world block at that location.
                    manager.track(state.getBlock());
                }
            });
            categories++;
        }
        if (config.getBoolean("track.entity-change", false)) {
            on(EntityChangeBlockEvent.class, event -> manager.track(event.getBlock()));
            categories++;
        }

        // The count picks the ending: with 1 category the log says "category", while 0 or 3 give
        // "categories".
        plugin.getLogger().info("Tracking " + categories + " change categor" + (categories == 1 ? "y" : "ies") + ".");
    }

    /**
     * Registers one handler for the given event type through an executor lambda. The final true
     * makes the server skip events that are already cancelled.
     */
    private <T extends Event> void on(Class<T> type, Consumer<T> consumer) {
        plugin.getServer().getPluginManager().registerEvent(
                type,
                this,
                EventPriority.MONITOR,
                (listener, event) -> {
                    // The executor may be handed an event that is not of the requested type, so
                    // this check guards the cast on the next line.
                    if (type.isInstance(event)) {
                        consumer.accept(type.cast(event));
                    }
                },
                plugin,
                true);
    }
}
