package me.plugins.mapreset.models;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * One map: a box in one world, its pending undo edits and its countdown. While running, the
 * countdown follows the clock to a reset time, so a late tick never stretches the interval.
 */
public class MapRegion {

    private final String name;
    private final String worldName;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private final long intervalSeconds;

    /** Position to the first block data seen there: the original state, in recording order. */
    private final Map<BlockPos, String> pending = new LinkedHashMap<>();
    private final Set<Integer> warned = new HashSet<>();
    private boolean running = false;
    private boolean resetting = false;
    private boolean trackingLimitHit = false;
    private long remainingSeconds;
    private long resetAtMillis;

    public MapRegion(String name, String worldName, int minX, int minY, int minZ,
                     int maxX, int maxY, int maxZ, long intervalSeconds) {
        this.name = name;
        this.worldName = worldName;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.intervalSeconds = intervalSeconds;
        this.remainingSeconds = intervalSeconds;
    }

    public static MapRegion fromCorners(String name, Location first, Location second, long intervalSeconds) {
        return new MapRegion(name, first.getWorld().getName(),
                Math.min(first.getBlockX(), second.getBlockX()),
                Math.min(first.getBlockY(), second.getBlockY()),
                Math.min(first.getBlockZ(), second.getBlockZ()),
                Math.max(first.getBlockX(), second.getBlockX()),
                Math.max(first.getBlockY(), second.getBlockY()),
                Math.max(first.getBlockZ(), second.getBlockZ()),
                intervalSeconds);
    }

    /** Never loads or creates the world: null while it is not loaded. */
    public World getWorld() {
        return Bukkit.getWorld(worldName);
    }

    public boolean contains(Block block) {
        return block.getWorld().getName().equals(worldName) && contains(block.getX(), block.getY(), block.getZ());
    }

    public boolean contains(Location location) {
        return location.getWorld().getName().equals(worldName)
                && contains(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    private boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** Keeps the first data recorded for a position: later edits must not overwrite the original. */
    public void track(BlockPos pos, String blockData) {
        pending.putIfAbsent(pos, blockData);
    }

    public Map<BlockPos, String> getPending() {
        return pending;
    }

    public int getTrackedCount() {
        return pending.size();
    }

    /** Also lifts the tracking limit: recording starts again once the map has reset. */
    public void clearPending() {
        pending.clear();
        trackingLimitHit = false;
    }

    public boolean isTrackingLimitHit() {
        return trackingLimitHit;
    }

    public void setTrackingLimitHit(boolean trackingLimitHit) {
        this.trackingLimitHit = trackingLimitHit;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunningRaw(boolean running) {
        this.running = running;
    }

    public boolean isResetting() {
        return resetting;
    }

    public void setResetting(boolean resetting) {
        this.resetting = resetting;
    }

    /** @param resume run from the stored seconds (a stored 0 is due at once) instead of a full interval */
    public void start(boolean resume) {
        running = true;
        resetAtMillis = System.currentTimeMillis() + (resume ? remainingSeconds : intervalSeconds) * 1000L;
        warned.clear();
    }

    public void stop() {
        remainingSeconds = getSecondsRemaining();
        running = false;
    }

    /** A full interval again, and every warning is sent anew. */
    public void restartTimer() {
        remainingSeconds = intervalSeconds;
        resetAtMillis = System.currentTimeMillis() + intervalSeconds * 1000L;
        warned.clear();
    }

    public void setRemainingSeconds(long remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
    }

    public long getSecondsRemaining() {
        if (!running) {
            return remainingSeconds;
        }
        return Math.max(0, (resetAtMillis - System.currentTimeMillis() + 999) / 1000);
    }

    public boolean isDue() {
        return running && System.currentTimeMillis() >= resetAtMillis;
    }

    public boolean markWarned(int seconds) {
        return warned.add(seconds);
    }

    public String getName() {
        return name;
    }

    public String getWorldName() {
        return worldName;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMinZ() {
        return minZ;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }

    public int getMaxZ() {
        return maxZ;
    }

    public long getIntervalSeconds() {
        return intervalSeconds;
    }
}
