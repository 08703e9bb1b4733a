package me.plugins.mapreset.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.plugins.mapreset.MapReset;
import me.plugins.mapreset.models.BlockPos;
import me.plugins.mapreset.models.MapRegion;
import me.plugins.mapreset.utils.TimeUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Owns all maps, all tracking and all the restore logic.
 *
 * <p>One rule runs through everything in here: nothing ever happens in a single tick when it could
 * happen over several. Restoring a map turns tens of thousands of blocks back, so the work is
 * spread over ticks with a budget that always checks the clock. The server thread never stalls.
 *
 * <p>All map data is therefore read and written on the server thread only; the asynchronous saves
 * work on a snapshot so the file can never be touched at the same time from two threads.
 */
public class MapManager {

    private final MapReset plugin;
    private final File mapsFile;
    private FileConfiguration mapsConfig;

    private final Map<String, MapRegion> maps = new LinkedHashMap<>();
    private final List<RestoreTask> activeResets = new ArrayList<>();
    /** Maps of unloaded worlds, saved back as read. */
    private final Map<String, ConfigurationSection> unloaded = new LinkedHashMap<>();

    // Cached settings, re-read on reload.
    private long defaultTimer = 1800L;
    private long minTimer = 60L;
    private long maxTimer = 7200L;
    private boolean restoreBroken = false;
    private int blocksPerTick = 2000;
    private long maxNanosPerTick = 3_000_000L;
    private boolean clearDrops = true;
    private int maxTracked = 500000;
    private long maxVolume = 70_000_000L;
    private boolean autoStart = true;
    private boolean resumeOnStart = false;
    private boolean announceEnabled = true;
    private String announceScope = "region";
    private List<Integer> warnSeconds = new ArrayList<>();

    public MapManager(MapReset plugin) {
        this.plugin = plugin;
        this.mapsFile = new File(plugin.getDataFolder(), "maps.yml");
        reloadSettings();
    }

    /** Re-reads every setting from the config. Maps themselves are untouched. */
    public void reloadSettings() {
        FileConfiguration config = plugin.getConfig();
        minTimer = readTime(config.getString("min-timer", "1m"), 60);
        maxTimer = readTime(config.getString("max-timer", "2h"), 7200);
        // Reversed limits are swapped, e.g. min 2h and max 1m become 1m to 2h.
        if (minTimer > maxTimer) {
            long swap = minTimer;
            minTimer = maxTimer;
            maxTimer = swap;
        }
        // The default always lies within the limits after the swap above.
        defaultTimer = TimeUtils.clamp(readTime(config.getString("default-timer", "30m"), 1800), minTimer, maxTimer);
        restoreBroken = config.getBoolean("restore-broken-blocks", false);
        blocksPerTick = Math.max(1, config.getInt("blocks-per-tick", 2000));
        // At least one millisecond, converted to nanoseconds for the per-tick deadline.
        maxNanosPerTick = Math.max(1, config.getLong("max-millis-per-tick", 3)) * 1_000_000L;
        clearDrops = config.getBoolean("clear-dropped-items", true);
        maxTracked = Math.max(1000, config.getInt("max-tracked-blocks", 500000));
        maxVolume = Math.max(1, config.getLong("max-region-volume", 70_000_000L));
        autoStart = config.getBoolean("auto-start-on-create", true);
        resumeOnStart = config.getBoolean("resume-timer-on-start", false);

        announceEnabled = config.getBoolean("announce.enabled", true);
        // Any value other than server or world falls through to the region branch in announce.
        announceScope = config.getString("announce.scope", "region").toLowerCase(Locale.ROOT);
        warnSeconds = new ArrayList<>(config.getIntegerList("announce.warn-seconds"));
    }

    /** Times in config are human readable; an unreadable value falls back to the default. */
    private long readTime(String raw, long fallback) {
        long parsed = TimeUtils.parseSeconds(raw);
        // parseSeconds returns -1 for an unreadable value.
        return parsed == -1 ? fallback : parsed;
    }

    // ---------------------------------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------------------------------

    /** Loads every map and re-arms its pending undo edits from the last run. */
    public void loadMaps() {
        // Cleared even when no file exists, so a reload never keeps stale maps.
        maps.clear();
        unloaded.clear();
        if (!mapsFile.exists()) {
            return;
        }
        mapsConfig = YamlConfiguration.loadConfiguration(mapsFile);
        ConfigurationSection root = mapsConfig.getConfigurationSection("maps");
        if (root == null) {
            return;
        }
        for (String name : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(name);
            if (section == null) {
                continue;
            }
            String worldName = section.getString("world");
            if (worldName == null) {
                plugin.getLogger().warning("Map '" + name + "' has no world. Skipping.");
                continue;
            }
            if (Bukkit.getWorld(worldName) == null) {
                plugin.getLogger().warning("Map '" + name + "' lives in world '" + worldName
                        + "' which is not loaded. Skipping.");
                // Kept verbatim so saveMaps writes it back. It is not in maps, so it is never
                // tracked or reset until a later load finds the world.
                unloaded.put(name, section);
                continue;
            }
            List<Integer> min = section.getIntegerList("min");
            List<Integer> max = section.getIntegerList("max");
            if (min.size() != 3 || max.size() != 3) {
                plugin.getLogger().warning("Map '" + name + "' has invalid bounds. Skipping.");
                continue;
            }
            // Interval is clamped to the current limits; remaining is only kept non-negative, not
            // clamped to the interval.
            long interval = TimeUtils.clamp(section.getLong("interval", defaultTimer), minTimer, maxTimer);
            MapRegion region = new MapRegion(name, worldName,
                    min.get(0), min.get(1), min.get(2), max.get(0), max.get(1), max.get(2), interval);
            // The countdown and the pending edits survive restarts: a map is not forgotten or
            // reset early just because the server had to be rebooted.
            region.setRemainingSeconds(Math.max(0, section.getLong("remaining", interval)));
            for (String entry : section.getStringList("pending")) {
                // Split on the first '=' only, because the stored block data contains '=' inside
                // its properties, e.g. facing=north. -1 (no separator) and 0 (empty position) are
                // skipped.
                int separator = entry.indexOf('=');
                if (separator <= 0) {
                    continue;
                }
                BlockPos pos = BlockPos.deserialize(entry.substring(0, separator));
                if (pos != null) {
                    region.track(pos, entry.substring(separator + 1));
                }
            }
            // Maps saved as stopped stay stopped; all others resume their countdown.
            if (section.getBoolean("running", true)) {
                // Always passes true here, unlike startMap, which follows resume-timer-on-start.
                region.start(true);
            } else {
                region.setRunningRaw(false);
            }
            // Keys are lower-cased while the region keeps its original name. Two saved names
            // differing only in case leave only the later one.
            maps.put(name.toLowerCase(Locale.ROOT), region);
        }
        plugin.getLogger().info("Loaded " + maps.size() + " map(s).");
    }

    /** Writes all maps to disk. The file IO runs off the main thread whenever the plugin is enabled. */
    public void saveMaps() {
        // A fresh config every save: the object handed to the async write is never changed again
        // after this method returns.
        mapsConfig = new YamlConfiguration();
        // Unloaded maps go in first, so saving never drops maps whose world was missing at load.
        unloaded.forEach((name, section) -> mapsConfig.set("maps." + name, section));
        for (MapRegion region : maps.values()) {
            // Saved under the original name, not the lower-cased key.
            String path = "maps." + region.getName();
            mapsConfig.set(path + ".world", region.getWorldName());
            mapsConfig.set(path + ".min", List.of(region.getMinX(), region.getMinY(), region.getMinZ()));
            mapsConfig.set(path + ".max", List.of(region.getMaxX(), region.getMaxY(), region.getMaxZ()));
            mapsConfig.set(path + ".interval", region.getIntervalSeconds());
            mapsConfig.set(path + ".running", region.isRunning());
            mapsConfig.set(path + ".remaining", region.getSecondsRemaining());

            List<String> pending = new ArrayList<>(region.getTrackedCount());
            for (Map.Entry<BlockPos, String> entry : region.getPending().entrySet()) {
                pending.add(entry.getKey().serialize() + "=" + entry.getValue());
            }
            mapsConfig.set(path + ".pending", pending);
        }
        // The lambda captures this local, not the field, which the next save replaces.
        FileConfiguration snapshot = mapsConfig;
        if (plugin.isEnabled()) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> writeToDisk(snapshot));
        } else {
            // A disabled plugin cannot schedule tasks, so write synchronously.
            writeToDisk(snapshot);
        }
    }

    private void writeToDisk(FileConfiguration snapshot) {
        try {
            File parent = mapsFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Concurrent async saves write the file one at a time instead of interleaving.
            synchronized (mapsFile) {
                snapshot.save(mapsFile);
            }
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save maps.yml!");
            ex.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Map administration
    // ---------------------------------------------------------------------------------------------

    public MapRegion getMap(String name) {
        if (name == null) {
            return null;
        }
        // Lookups are case-insensitive because keys are stored lower-cased.
        return maps.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean exists(String name) {
        return getMap(name) != null;
    }

    public Collection<MapRegion> getMaps() {
        // A live view of the map values, not a copy.
        return maps.values();
    }

    public MapRegion createMap(String name, Location first, Location second, long intervalSeconds) {
        // The interval is clamped to the limits. A name matching an existing map
        // case-insensitively replaces it.
        MapRegion region = MapRegion.fromCorners(name, first, second, TimeUtils.clamp(intervalSeconds, minTimer, maxTimer));
        if (autoStart) {
            region.start(false);
        }
        maps.put(name.toLowerCase(Locale.ROOT), region);
        saveMaps();
        return region;
    }

    public void deleteMap(MapRegion region) {
        maps.remove(region.getName().toLowerCase(Locale.ROOT));
        saveMaps();
    }

    public void startMap(MapRegion region) {
        region.start(resumeOnStart);
        saveMaps();
    }

    public void stopMap(MapRegion region) {
        region.stop();
        saveMaps();
    }

    /**
     * Declares the current state to be the new baseline by dropping all pending undo edits.
     *
     * @return how many recorded changes are now part of the baseline
     */
    public int bakeChanges(MapRegion region) {
        int count = region.getTrackedCount();
        region.clearPending();
        saveMaps();
        return count;
    }

    // ---------------------------------------------------------------------------------------------
    // Tracking
    // ---------------------------------------------------------------------------------------------

    /** Finds the running, idle map that contains this block, if one does. */
    public MapRegion findTrackingMap(Block block) {
        // With overlapping maps the first in insertion order gets the edit.
        for (MapRegion region : maps.values()) {
            // A resetting map records nothing, so its restore does not record itself.
            if (region.isRunning() && !region.isResetting() && region.contains(block)) {
                return region;
            }
        }
        return null;
    }

    /** Registers a change: the block's current data lands in the map's pending edits. */
    public void track(Block block) {
        MapRegion region = findTrackingMap(block);
        if (region == null) {
            return;
        }
        track(region, block, block.getBlockData());
    }

    /**
     * Like {@link #track(Block)}, but with the previous block data supplied explicitly.
     * Used for events that already hand us the old state (e.g. {@code BlockMultiPlaceEvent}).
     */
    public void track(Block block, BlockData previousData) {
        MapRegion region = findTrackingMap(block);
        if (region == null) {
            return;
        }
        track(region, block, previousData);
    }

    private void track(MapRegion region, Block block, BlockData previousData) {
        // max-tracked-blocks is at least 1000. Once reached, further edits are dropped; the flag
        // limits the warning to once.
        if (region.getTrackedCount() >= maxTracked) {
            if (!region.isTrackingLimitHit()) {
                region.setTrackingLimitHit(true);
                plugin.getLogger().warning("Map '" + region.getName() + "' hit max-tracked-blocks ("
                        + maxTracked + "). No further edits are being recorded until it resets.");
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.hasPermission("mapreset.admin")) {
                        plugin.send(player, "tracking-limit", Placeholder.unparsed("name", region.getName()));
                    }
                }
            }
            return;
        }
        // Stored as the block data string, read back with Bukkit.createBlockData during a restore.
        region.track(BlockPos.of(block), previousData.getAsString());
    }

    public void trackAll(Collection<Block> blocks) {
        for (Block block : blocks) {
            track(block);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Reset
    // ---------------------------------------------------------------------------------------------

    /**
     * Starts a reset and writes the old block data back over several ticks.
     *
     * <p>Equality check first: a block that already matches needs no setBlockData() and therefore
     * no block update. The number of actually changed blocks is the real workload, nothing else.
     */
    public void resetMap(MapRegion region, CommandSender initiator) {
        if (region.isResetting()) {
            if (initiator != null) {
                plugin.send(initiator, "reset-in-progress", Placeholder.unparsed("name", region.getName()));
            }
            return;
        }
        World world = region.getWorld();
        if (world == null) {
            // The world may be temporarily unloaded. We skip this cycle rather than touching an
            // unloaded world — and never create one as a fallback.
            plugin.getLogger().warning("Cannot reset map '" + region.getName()
                    + "': world '" + region.getWorldName() + "' is not loaded.");
            return;
        }

        // Only reached with a loaded world. When the world is missing the timer is not restarted,
        // so the map stays due and the next tick tries again and logs again.
        region.restartTimer();

        // The timer was already restarted; saving below persists that.
        if (region.getTrackedCount() == 0) {
            // Nothing changed: only the initiator hears about it, nothing is broadcast.
            if (initiator != null) {
                plugin.send(initiator, "reset-nothing", Placeholder.unparsed("name", region.getName()));
            }
            saveMaps();
            return;
        }

        if (initiator != null) {
            plugin.send(initiator, "reset-started", Placeholder.unparsed("name", region.getName()));
        }

        // Items that were placed or dropped as part of the map would otherwise simply remain.
        if (clearDrops) {
            for (Item item : world.getEntitiesByClass(Item.class)) {
                if (region.contains(item.getLocation())) {
                    item.remove();
                }
            }
        }

        // The task owns its own copy of the entries, so clearing the pending edits next cannot
        // empty the work list. Anything the task never writes comes back through requeueRemaining.
        List<Map.Entry<BlockPos, String>> work = new ArrayList<>(region.getPending().entrySet());
        region.clearPending();

        // Sorted by chunk, then height, so chunks are finished one after another.
        work.sort(Comparator.<Map.Entry<BlockPos, String>>comparingInt(e -> e.getKey().x() >> 4)
                .thenComparingInt(e -> e.getKey().z() >> 4)
                .thenComparingInt(e -> e.getKey().y()));

        // While resetting, findTrackingMap and tick both skip this map. The restore's own
        // setBlockData calls and player edits during the restore are therefore not recorded.
        region.setResetting(true);
        RestoreTask task = new RestoreTask(region, world, work, initiator, System.currentTimeMillis());
        activeResets.add(task);
        task.runTaskTimer(plugin, 1L, 1L);
    }

    /** Stops any running restore cleanly, e.g. because the plugin is being disabled. */
    public void abortActiveResets() {
        // Each task hands back its unwritten entries and leaves the resetting state before it is
        // cancelled.
        for (RestoreTask task : new ArrayList<>(activeResets)) {
            task.requeueRemaining();
            task.cancel();
        }
        activeResets.clear();
    }

    /**
     * Writes the old block data back, a limited number of blocks per tick.
     *
     * <p>If the restore is aborted in the middle of it, the blocks that have not been written yet
     * go straight back into the map's pending edits, so they are picked up by a later reset.
     */
    private class RestoreTask extends BukkitRunnable {

        private final MapRegion region;
        private final World world;
        private final List<Map.Entry<BlockPos, String>> work;
        private final CommandSender initiator;
        private final long startedAt;
        private int index = 0;
        private int restored = 0;

        RestoreTask(MapRegion region, World world, List<Map.Entry<BlockPos, String>> work,
                    CommandSender initiator, long startedAt) {
            this.region = region;
            this.world = world;
            this.work = work;
            this.initiator = initiator;
            this.startedAt = startedAt;
        }

        /** Gives everything that has not been processed back to the map. */
        void requeueRemaining() {
            for (int i = index; i < work.size(); i++) {
                Map.Entry<BlockPos, String> entry = work.get(i);
                region.track(entry.getKey(), entry.getValue());
            }
            region.setResetting(false);
        }

        @Override
        public void run() {
            // The budget in nanoseconds, e.g. max-millis-per-tick 3 gives 3,000,000. The loop
            // stops at whichever of the block count or the clock runs out first.
            long deadline = System.nanoTime() + maxNanosPerTick;
            int processed = 0;
            while (index < work.size() && processed < blocksPerTick && System.nanoTime() < deadline) {
                // The index advances before any skip, so entries skipped below count as done and
                // are never requeued.
                Map.Entry<BlockPos, String> entry = work.get(index++);
                processed++;

                BlockPos pos = entry.getKey();
                Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());

                // Without restore-broken-blocks, positions that are air now stay as they are.
                if (!restoreBroken && block.getType().isAir()) {
                    continue;
                }

                BlockData targetData;
                try {
                    targetData = Bukkit.createBlockData(entry.getValue());
                } catch (IllegalArgumentException ex) {
                    // The blockstate can no longer be read (e.g. removed mod block): skip instead
                    // of failing the whole reset.
                    plugin.getLogger().warning("Map '" + region.getName()
                            + "': cannot read block data '" + entry.getValue() + "', skipping " + pos);
                    continue;
                }

                // An already matching block gets no write and does not count as restored.
                if (block.getBlockData().matches(targetData)) {
                    continue;
                }
                // applyPhysics = false: restoring must not set off new physics updates that would
                // immediately dirty the map again.
                block.setBlockData(targetData, false);
                restored++;
            }

            // Still work left; the timer task runs again next tick.
            if (index < work.size()) {
                return;
            }
            // Order matters: the task leaves activeResets and the map leaves the resetting state
            // before saving, so the file stores the cleared pending edits and the restarted timer.
            cancel();
            activeResets.remove(this);
            region.setResetting(false);
            saveMaps();

            // Wall time from the start of the reset, so it includes every tick the restore was
            // spread over.
            long took = System.currentTimeMillis() - startedAt;
            if (initiator != null) {
                plugin.send(initiator, "reset-finished",
                        Placeholder.unparsed("name", region.getName()),
                        Placeholder.unparsed("count", String.valueOf(restored)),
                        Placeholder.unparsed("ms", String.valueOf(took)));
            }
            // The initiator already got reset-finished and is left out of the broadcast.
            announce(region, plugin.getMessage("reset-broadcast",
                    Placeholder.unparsed("name", region.getName())), initiator);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Ticking: timers, warnings, resets
    // ---------------------------------------------------------------------------------------------

    /** Starts due resets and sends the configured countdown warnings. */
    public void tick() {
        for (MapRegion region : new ArrayList<>(maps.values())) {
            if (!region.isRunning() || region.isResetting()) {
                continue;
            }
            if (region.isDue()) {
                resetMap(region, null);
                continue;
            }
            if (!announceEnabled || warnSeconds.isEmpty()) {
                continue;
            }
            long remaining = region.getSecondsRemaining();
            for (int warn : warnSeconds) {
                // Exact equality: a warn second the countdown skips over is never announced. The
                // warning goes out only when markWarned returns true.
                if (remaining == warn && region.markWarned(warn)) {
                    announce(region, plugin.getMessage("reset-warning",
                            Placeholder.unparsed("name", region.getName()),
                            Placeholder.unparsed("time", TimeUtils.format(remaining))), null);
                }
            }
        }
    }

    /** Sends a message to everyone who should hear about this map, according to the scope setting. */
    public void announce(MapRegion region, Component message, CommandSender skip) {
        if (!announceEnabled) {
            return;
        }
        Component full = plugin.getPrefix().append(message);
        switch (announceScope) {
            case "server" -> {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Identity comparison; a console initiator never matches a player.
                    if (player != skip) {
                        player.sendMessage(full);
                    }
                }
            }
            case "world" -> {
                World world = region.getWorld();
                // With the world unloaded, world and region scope send nothing.
                if (world == null) {
                    return;
                }
                for (Player player : world.getPlayers()) {
                    if (player != skip) {
                        player.sendMessage(full);
                    }
                }
            }
            default -> {
                // "region": only those who are standing inside the map hear it.
                World world = region.getWorld();
                if (world == null) {
                    return;
                }
                for (Player player : world.getPlayers()) {
                    if (player != skip && region.contains(player.getLocation())) {
                        player.sendMessage(full);
                    }
                }
            }
        }
    }

    public long getDefaultTimer() {
        return defaultTimer;
    }

    public long getMinTimer() {
        return minTimer;
    }

    public long getMaxTimer() {
        return maxTimer;
    }

    public long getMaxVolume() {
        return maxVolume;
    }
}
