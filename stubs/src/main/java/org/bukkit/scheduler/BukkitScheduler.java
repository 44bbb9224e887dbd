// Stand-in for the Bukkit API (not the real one).
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.java.JavaPlugin;

/** Delayed tasks run on the server's main thread, one tick being 50 ms; asynchronous ones on a pool. */
public class BukkitScheduler {
    private final ScheduledExecutorService mainThread;
    private final ExecutorService async = Executors.newCachedThreadPool();

    public BukkitScheduler(ScheduledExecutorService mainThread) {
        this.mainThread = mainThread;
    }

    /**
     * Both methods ignore the plugin argument in this stub, while Bukkit rejects a null or
     * disabled plugin.
     */
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long ticks) {
        return new BukkitTask(mainThread.schedule(task, ticks * 50, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        return new BukkitTask(async.submit(task));
    }

    /** Waits for the asynchronous tasks still running, as the server does when it stops. */
    public void shutdown() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(1, TimeUnit.MINUTES);
    }
}
