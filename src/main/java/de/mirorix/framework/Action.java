package de.mirorix.framework;

import android.os.Handler;
import android.os.Looper;

import de.mirorix.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Static helpers that run a {@link Runnable} off the calling thread: on a shared pool, on a
 * numbered single worker thread (jobs of one number run one after another), or on the UI thread
 * after a delay or once a condition is met.
 */
public final class Action {

    /**
     * Polled by {@link Action#executeDelayed(ICondition, Runnable)} until it accepts.
     */
    public interface ICondition {
        boolean accept();
    }

    /** Interval in milliseconds between two checks of an {@link ICondition}. */
    private static final long CONDITION_POLL_INTERVAL = 100L;

    /** Worker thread number used by {@link #executeOnThread(Runnable)}. */
    private static final int DEFAULT_THREAD = 0;

    private static ExecutorService sPool;
    private static final Map<Integer, ExecutorService> sWorkers = new HashMap<Integer, ExecutorService>();
    private static Handler sMainHandler;

    private Action() {
    }

    /**
     * Runs the runnable on a shared background pool.
     */
    public static void executeAsynchronous(final Runnable runnable) {
        getPool().execute(wrap(runnable));
    }

    /**
     * Runs the runnable on the default worker thread.
     */
    public static void executeOnThread(final Runnable runnable) {
        executeOnThread(DEFAULT_THREAD, runnable);
    }

    /**
     * Runs the runnable on the worker thread of the given number. Jobs given to the same number run
     * one after another, in the order they were given.
     */
    public static void executeOnThread(final int threadNumber, final Runnable runnable) {
        getWorker(threadNumber).execute(wrap(runnable));
    }

    /**
     * Runs the runnable on the UI thread after the given delay in milliseconds.
     */
    public static void executeDelayed(final long delayMillis, final Runnable runnable) {
        getMainHandler().postDelayed(wrap(runnable), Math.max(0L, delayMillis));
    }

    /**
     * Runs the runnable on the UI thread as soon as the condition accepts. The condition is checked
     * on the UI thread, at once and then every 100 ms.
     */
    public static void executeDelayed(final ICondition condition, final Runnable runnable) {
        final Handler handler = getMainHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean accepted;
                try {
                    accepted = condition.accept();
                } catch (RuntimeException e) {
                    Log.e(Action.class, "condition failed: " + e);
                    return;
                }
                if (accepted) {
                    wrap(runnable).run();
                } else {
                    handler.postDelayed(this, CONDITION_POLL_INTERVAL);
                }
            }
        });
    }

    private static Runnable wrap(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    Log.e(Action.class, "action failed: " + e);
                    e.printStackTrace();
                }
            }
        };
    }

    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    private static synchronized ExecutorService getPool() {
        if (sPool == null) {
            sPool = Executors.newCachedThreadPool(createThreadFactory("Action-pool"));
        }
        return sPool;
    }

    private static synchronized ExecutorService getWorker(final int threadNumber) {
        ExecutorService worker = sWorkers.get(threadNumber);
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(createThreadFactory("Action-thread-" + threadNumber));
            sWorkers.put(threadNumber, worker);
        }
        return worker;
    }

    private static ThreadFactory createThreadFactory(final String name) {
        return new ThreadFactory() {
            private int mCount = 0;

            @Override
            public synchronized Thread newThread(final Runnable runnable) {
                Thread thread = new Thread(runnable, name + "-" + (++mCount));
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
