/*
 * Stand-in for Bukkit's scheduler: runTask runs on the server's main thread, runTaskAsynchronously
 * on a background pool. The stand-in Server waits for both to fall idle after each typed line.
 */
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final ExecutorService main = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final AtomicInteger pending = new AtomicInteger();

    /**
     * The plugin is ignored here; Bukkit rejects tasks from a disabled plugin and runs runTask on
     * the next tick.
     */
    public void runTask(JavaPlugin plugin, Runnable task) {
        submit(main, task);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        submit(async, task);
    }

    private void submit(ExecutorService executor, Runnable task) {
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                Bukkit.getServer().print("Server", "Task failed: " + e);
                e.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Waits until no task is queued or running; a task started by another counts before it ends. */
    public void awaitIdle() throws InterruptedException {
        while (pending.get() > 0) {
            Thread.sleep(2);
        }
    }

    public void shutdown() {
        main.shutdown();
        async.shutdown();
    }
}
