// Paper/Bukkit API stand-in.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/** Synchronous tasks run when the host advances a tick; asynchronous ones on a thread of their own. */
public class BukkitScheduler {

    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long currentTick = 0;

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(task, new long[] {currentTick + delay, period});
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        new Thread(task).start();
    }

    public void cancel(Runnable task) {
        tasks.remove(task);
    }

    public void tick() {
        currentTick++;
        for (Runnable task : new ArrayList<>(tasks.keySet())) {
            long[] timing = tasks.get(task);
            if (timing != null && timing[0] <= currentTick) {
                timing[0] += timing[1];
                task.run();
            }
        }
    }
}
