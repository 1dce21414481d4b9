// Stand-in for Bukkit's BukkitScheduler (not the real API): counts the server's ticks and runs each
// task on the tick it is due, on the server's one thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        // As on Paper, a delay under one tick runs on the next tick.
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Stand-in: advances one tick and runs the tasks due on it. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.nextTick <= currentTick) {
                task.runnable.run();
                task.nextTick += task.period;
            }
            if (task.cancelled || task.period == 0 && task.nextTick <= currentTick) {
                tasks.remove(task);
            }
        }
    }

    /** Stand-in: drops every task, as a stopping server does. */
    public void cancelAll() {
        tasks.clear();
    }
}
