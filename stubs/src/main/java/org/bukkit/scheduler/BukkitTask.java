// Stand-in for the Bukkit API (not the real one).
package org.bukkit.scheduler;

import java.util.concurrent.Future;

/**
 * Only cancel is offered here; Bukkit's getTaskId, getOwner and isCancelled are absent.
 */
public class BukkitTask {
    private final Future<?> future;

    public BukkitTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }
}
