package com.torneno.core.expr;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls cleanup on per-evaluation metrics once their owning context has been garbage collected,
 * using phantom references.
 */
public final class ReferenceTracker implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ReferenceTracker.class);

    /**
     * A {@link ReferenceTracker} instance.
     */
    private static ReferenceTracker INSTANCE;

    /**
     * The reference queue that contains garbage collected {@link PhantomReference}'s.
     */
    private final ReferenceQueue referenceQueue = new ReferenceQueue<>();
    private final ExecutorService executorService;
    /**
     * The map holds the phantom references strongly. A phantom reference has to stay reachable for
     * the collector to enqueue it.
     */
    private final Map<PhantomReference<AppianScriptContextTop>, PerEvaluationEvaluationMetrics>  map = new ConcurrentHashMap<>();

    /**
     * Returns the {@link ReferenceTracker} singleton.
     * @return the {@link ReferenceTracker}
     */
    public static synchronized ReferenceTracker get() {
        if (INSTANCE == null) {
            INSTANCE = new ReferenceTracker(Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                // A background daemon thread (which won't keep the application alive).
                t.setDaemon(true);
                t.setName("Appian Reference Tracker Daemon");
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            }));
        }
        return INSTANCE;
    }

    /**
     * Construct a new {@link ReferenceTracker}
     *
     * @param executorService the {@link ExecutorService} used to process {@link PhantomReference}'s
     */
    private ReferenceTracker(ExecutorService executorService) {
        this.executorService = executorService;
        // The tracker starts polling as soon as it is constructed.
        this.executorService.submit(this);
    }

    /**
     * Provides a way to create a {@link ReferenceTracker} in test that isn't a singleton.
     *
     * @param executorService the {@link ExecutorService} to use
     * @return the {@link ReferenceTracker}
     */
    public static ReferenceTracker createForTest(ExecutorService executorService) {
        return new ReferenceTracker(executorService);
    }

    @Override
    public void run() {
        try {
            // Blocks until one reference is enqueued and handles only that one. The finally block
            // resubmits the task, which makes it loop.
            PhantomReference reference = (PhantomReference)referenceQueue.remove();
            processReference(reference);
        } catch (InterruptedException e) {
            // We'll get here if the thread is being shutdown, just allow the thread to complete from here.
            return;
        }
        finally {
            // We'll always submit this run again, even if we were interrupted.
            executorService.submit(this);
        }
    }

    public void register(AppianScriptContextTop context) {
        PhantomReference<AppianScriptContextTop> phantomReference = new PhantomReference<>(context, referenceQueue);
        register(context, phantomReference);
    }

    void register(AppianScriptContextTop context, PhantomReference<AppianScriptContextTop> phantomReference) {
        // A context is tracked only when it has evaluation metrics.
        context.getEvaluationMetrics().ifPresent(metrics -> map.put(phantomReference, metrics));
    }

    void processReference(PhantomReference reference) {
        // Clearing the reference lets the referent be reclaimed.
        reference.clear();
        map.remove(reference).cleanup();
    }

    Map<PhantomReference<AppianScriptContextTop>, PerEvaluationEvaluationMetrics> getMap() {
        return map;
    }
}
