package app.signing;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes tasks using an underlying executor and ensures that tasks with the same key are not
 * processed simultaneously. Tasks with the same key are processed in order.
 */
public class OrderingExecutor implements Executor {
    private static final Logger logger = Logger.getLogger("global");

    // pending tasks, grouped by key
    private Map<Object, Queue<Runnable>> queues;
    // forwarding all tasks (including tasks which have no key) to this executor
    private ExecutorService executor;


    public OrderingExecutor(ExecutorService executor) {
        this.queues = new HashMap<>();
        this.executor = executor;
    }

    /**
     * No key ordering here; the task goes straight to the underlying executor.
     */
    public void execute(final Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Pending tasks in the executor and all per-key queues are discarded and never run.
     */
    public void shutdown() {
        logger.log(Level.FINEST, "Called release of OrderingExecutor.");
        if (executor != null && !executor.isShutdown()) {
            List<Runnable> runnables = executor.shutdownNow();
            logger.log(Level.INFO, "Dropped " + runnables.size() + " pending tasks.");
        }
        synchronized (this) {
            if (queues != null) {
                queues.clear();
                queues = null;
            }
        }
        executor = null;
    }

    /**
     * Executes the given task using the underlying executor.
     * <p/>
     * The task will not be executed if there is another task with the same key is already running. It will instead be
     * queued and executed after the other tasks with the same key finished.
     *
     * @param runnable the task
     * @param key      the key or {@code null}. If {@code null} then the task is just passed to the underlying executor.
     */
    public void executeSerially(final Runnable runnable, final Object key) {
        if (key == null) {
            execute(runnable);
        } else {
            boolean execute = false;
            Runnable task;
            synchronized (this) {
                // A queue existing for a key means a task for that key is running or scheduled.
                // Absence means the key is idle.
                Queue<Runnable> runnableQueue = queues.get(key);
                if (runnableQueue == null) {
                    execute = true;
                }
                if (runnableQueue == null) {
                    // The first task creates an empty queue, which marks the key busy. That task
                    // is not queued itself.
                    runnableQueue = new LinkedList<Runnable>();
                    queues.put(key, runnableQueue);
                }
                task = wrapTask(runnable, runnableQueue, key);
                if (!execute) {
                    runnableQueue.add(task);
                }
            }
            // Submitted outside the lock, so the executor call never runs while holding this
            // monitor.
            if (execute) {
                executor.execute(task);
            }
        }
    }

    private Runnable wrapTask(Runnable runnable, Queue<Runnable> runnableQueue, Object key) {
        return new SerialTask(runnable, runnableQueue, key);
    }

    class SerialTask implements Runnable {
        private final Runnable runnable;
        private final Queue<Runnable> runnableQueue;
        private final Object key;

        public SerialTask(Runnable runnable, Queue<Runnable> runnableQueue, Object key) {
            this.runnable = runnable;
            this.runnableQueue = runnableQueue;
            this.key = key;
        }

        public void run() {
            Runnable next = null;
            // Runs in try/finally, so the next task for the key still starts even if this one
            // throws.
            try {
                runnable.run();
            } finally {
                // Uses the same lock as executeSerially. A task for this key is either polled here
                // or finds no queue and starts on its own.
                synchronized (OrderingExecutor.this) {
                    if (!runnableQueue.isEmpty()) {
                        next = runnableQueue.poll();
                    } else if (queues != null) {
                        // An empty queue is removed so the key counts as idle again.
                        queues.remove(key);
                    }
                }
                // If the executor is gone or shut down, the polled task is dropped. It is read once,
                // since shutdown may clear it meanwhile.
                ExecutorService current = executor;
                if (next != null && current != null && !current.isShutdown()) {
                    try {
                        current.execute(next);
                    } catch (RejectedExecutionException ex) {
                        logger.log(Level.WARNING, "OrderingExecutor is already shutdown.", ex.getLocalizedMessage());
                    }
                }
            }
        }
    }
}
