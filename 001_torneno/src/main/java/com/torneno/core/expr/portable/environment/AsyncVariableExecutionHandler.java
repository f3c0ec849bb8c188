/*
 * Runs queued asynchronous variable expressions on a small number of worker tasks per interface
 * instance, and cancels the ones that run too long. enqueueAsyncVariable adds a runnable to the
 * instance's PerUiAsyncState queue and submits a worker through the ExecutorProvider only when a
 * thread slot is free. Each worker drains the queue, giving every runnable a deadline in
 * taskByTimeout. A timer started on first enqueue runs every 15 seconds: it cancels overdue tasks,
 * drops idle or stale per-instance state, and stops itself once both maps are empty.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.WorkLoadRequestType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncVariableExecutionHandler implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncVariableExecutionHandler.class);
    /**
     * Upper bound on workers draining one instance's queue at the same time; the counter updates
     * below clamp threadsInUse to this value.
     */
    public static final int MAX_CONCURRENT_ASYNC_VAR_THREADS = 2;
    private static final long TIMER_INTERVAL_MS = TimeUnit.SECONDS.toMillis(15);
    private static final long CLEANUP_STATE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);
    private static final long ASYNC_EXPRESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);
    private static final long LOCK_ACQUISITION_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(5);
    private final ConcurrentHashMap<String, PerUiAsyncState> statePerUi = new ConcurrentHashMap<>();
    /**
     * Deadline in epoch milliseconds for each running task. Entries leave this map only when the
     * timer finds their deadline has passed, so a finished task stays here until then.
     */
    private final ConcurrentHashMap<FutureTask, Long> taskByTimeout = new ConcurrentHashMap<>();
    /**
     * Enqueue holds the read lock while it creates the state and adds work. Cleanup takes the
     * write lock, so an entry cannot be removed between those two steps.
     */
    private final ReadWriteLock stateLock;

    /**
     * Null whenever no timer is running; it is set and cleared under this object's monitor.
     */
    @SuppressFBWarnings("PA_PUBLIC_PRIMITIVE_ATTRIBUTE")
    public volatile Timer timeoutAndGcTimer;
    private final ExecutorProvider executorProvider;

    public AsyncVariableExecutionHandler(ExecutorProvider executorProvider) {
        this.executorProvider = executorProvider;
        stateLock = new ReentrantReadWriteLock();
    }

    /**
     * Lazily starts the timer, using a double-checked null test.
     */
    @SuppressFBWarnings({ "IS2_INCONSISTENT_SYNC", "DC_PARTIALLY_CONSTRUCTED" })
    private synchronized void startTimerIfNotStarted() {
        // The lock is held so this check cannot interleave with cleanupTimerIfNotNeeded.
        if (timeoutAndGcTimer==null) {
            synchronized(this) {
                if (timeoutAndGcTimer==null) {
                    timeoutAndGcTimer = new Timer("AsyncVariableExecutionHandler timeoutAndGcTimer");
                    timeoutAndGcTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // Throwable is caught because an uncaught exception in a TimerTask
                            // cancels the whole java.util.Timer, which would stop all later
                            // timeout and cleanup runs.
                            try {
                                interruptTimedOutTasks();
                                cleanUpOrphanedAsyncRunnableState();
                                cleanupTimerIfNotNeeded();
                            } catch (Throwable t) {
                                try {
                                    LOG.error("AsyncVariableExecutionHandler timer failed", t);
                                } catch (Throwable t2) {
                                    // Ignore failures while logging
                                }
                            }
                        }
                    }, TIMER_INTERVAL_MS, TIMER_INTERVAL_MS);
                }
            }
        }
    }

    public void cleanupTimerIfNotNeeded() {
        synchronized (this) {
            // Stops the timer only when there is neither per-instance state nor any tracked task,
            // so nothing is left for it to watch.
            if (timeoutAndGcTimer != null && statePerUi.size() == 0 && taskByTimeout.size() == 0) {
                timeoutAndGcTimer.cancel();
                timeoutAndGcTimer = null;
            }
        }
    }

    public ConcurrentHashMap<String, PerUiAsyncState> getStatePerUi() {
        return statePerUi;
    }

    public static class PerUiAsyncState {
        public final AtomicInteger threadsInUse = new AtomicInteger(0);
        public final Queue<Runnable> workQueue = new ConcurrentLinkedQueue<Runnable>();
        /**
         * Written on every enqueue; cleanup compares it to a cutoff 10 minutes in the past.
         */
        public Long lastEnqueueEpochTimeMs;
    }

    private void cleanUpOrphanedAsyncRunnableState() throws InterruptedException {
        Long forceCleanupAtEpochMs = System.currentTimeMillis() - CLEANUP_STATE_TIMEOUT_MS;
        Iterator<Map.Entry<String, PerUiAsyncState>> it = statePerUi.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PerUiAsyncState> entry = it.next();
            PerUiAsyncState state = entry.getValue();
            boolean gotLock = stateLock.writeLock().tryLock(LOCK_ACQUISITION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!gotLock) {
                // The timer task catches and logs this exception, and the next tick tries again.
                throw new RuntimeException("Could not acquire write lock");
            }
            try {
                // An empty queue with no active worker is idle and removed at once. A state with
                // queued work or threads is removed only if nothing was enqueued for 10 minutes.
                if (state.workQueue.size()==0 && state.threadsInUse.get()==0) {
                    it.remove();
                } else if (state.lastEnqueueEpochTimeMs < forceCleanupAtEpochMs) {
                    LOG.error("cleanup detected orphaned state for UI {}, threads: {}, queue size: {}",
                              entry.getKey(), state.threadsInUse, state.workQueue.size());
                    it.remove();
                }
            } finally {
                this.stateLock.writeLock().unlock();
            }

        }
    }

    private void interruptTimedOutTasks() {
        long currentTimeMillis = System.currentTimeMillis();
        int numInterrupted = 0;
        Iterator<Map.Entry<FutureTask, Long>> it = taskByTimeout.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<FutureTask, Long> entry = it.next();
            if (entry.getValue() < currentTimeMillis) {
                // cancel(true) interrupts the thread running the task. On a task that has already
                // completed it has no effect.
                entry.getKey().cancel(true);
                numInterrupted++;
                it.remove();
            }
        }
        if (numInterrupted > 0) {
            LOG.info("RunRunnableWithTimeout interrupted {} runnables", numInterrupted);
        } else {
            LOG.debug("RunRunnableWithTimeout interrupted 0 runnables");
        }
    }

    private PerUiAsyncState getStateOrInitialize(String interfaceId) {
        return statePerUi.computeIfAbsent(interfaceId, notUsed -> new PerUiAsyncState());
    }

    public void enqueueAsyncVariable(Runnable asyncVariableExpressionRunnable, AppianScriptContextTop appianScriptContextTop) throws Exception {
        String interfaceInstanceId = appianScriptContextTop.getCacheKey();
        boolean gotLock = stateLock.readLock().tryLock(LOCK_ACQUISITION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (!gotLock) {
            throw new Exception("Could not acquire read lock");
        }
        PerUiAsyncState workState;
        try {
            workState = getStateOrInitialize(interfaceInstanceId);
            workState.workQueue.add(asyncVariableExpressionRunnable);
            workState.lastEnqueueEpochTimeMs = System.currentTimeMillis();
        } finally {
            this.stateLock.readLock().unlock();
        }

        // getAndUpdate returns the count before the clamped increment. With a count of 1 it
        // returns 1 and stores 2, so a worker is submitted. With a count of 2 it returns 2 and
        // leaves 2, so none is submitted and the running workers pick up the item.
        if (workState.threadsInUse.getAndUpdate(activeAsyncThreads -> Math.min(activeAsyncThreads + 1, MAX_CONCURRENT_ASYNC_VAR_THREADS)) < MAX_CONCURRENT_ASYNC_VAR_THREADS) {
            appianScriptContextTop.recordAsyncThread();
            executorProvider.submit(
                    runAsyncVariablesFromQueue(workState),
                    appianScriptContextTop,
                    WorkLoadRequestType.ASYNC);
        }
        // The timer starts after the work is queued, so its first emptiness check sees this state.
        startTimerIfNotStarted();
    }

    public Callable<Void> runAsyncVariablesFromQueue(PerUiAsyncState workState) {
        return () -> {
            // The outer loop covers work added after the last poll but before the decrement. A
            // producer may have found the counter full and skipped submitting, so this worker
            // reclaims a slot and keeps draining.
            do {
            try {
                Runnable asyncVariableExpressionRunnable = workState.workQueue.poll();
                do {
                    if (asyncVariableExpressionRunnable != null) {
                        try {
                            FutureTask<Void> task = new FutureTask<>(asyncVariableExpressionRunnable, null);
                            long timeoutEpochMs = System.currentTimeMillis() + ASYNC_EXPRESSION_TIMEOUT_MS;
                            taskByTimeout.put(task, timeoutEpochMs);
                            // The runnable executes on this worker thread. FutureTask lets the
                            // timer interrupt it through cancel.
                            task.run();
                            if (task.isCancelled()) {
                                // Clears the interrupt flag left by a timeout cancel, so the next
                                // runnable on this thread does not start already interrupted.
                                Thread.interrupted();
                            }
                        } catch (Throwable e) {
                            LOG.warn("runAsyncVariablesFromQueue error", e);
                        }
                    }
                    asyncVariableExpressionRunnable = workState.workQueue.poll();
                } while (asyncVariableExpressionRunnable != null);
            } finally {
                // Releases the slot even when polling throws, so the counter cannot stay stuck at
                // the cap.
                workState.threadsInUse.decrementAndGet();
            }
            } while (!workState.workQueue.isEmpty() && workState.threadsInUse.getAndUpdate(activeAsyncThreads -> Math.min(activeAsyncThreads + 1, MAX_CONCURRENT_ASYNC_VAR_THREADS)) < MAX_CONCURRENT_ASYNC_VAR_THREADS);
            return null;
        };
    }

    @Override
    public void close() throws Exception {
        // Only the timer is stopped. Queued work and running workers are not affected.
        synchronized (this) {
            if (timeoutAndGcTimer!=null) {
                timeoutAndGcTimer.cancel();
                timeoutAndGcTimer = null;
            }
        }
    }
}
