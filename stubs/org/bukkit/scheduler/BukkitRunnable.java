// Paper/Bukkit API stand-in.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private JavaPlugin plugin;

    /**
     * This returns nothing here, while Bukkit returns the scheduled task.
     */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.plugin = plugin;
        plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    public void cancel() {
        plugin.getServer().getScheduler().cancel(this);
    }
}
