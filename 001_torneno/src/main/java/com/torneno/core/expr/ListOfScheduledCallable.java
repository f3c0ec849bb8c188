package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.environment.ExecutorProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Holds schedules that are evaluated together, either directly through call or on an executor
 * through submitIO.
 */
public final class ListOfScheduledCallable implements Callable<ListOfScheduledCallable> {
    private final ArrayList<AbstractScheduled> scheduled;
    @SuppressWarnings({"UnusedDeclaration"})
    private final Object treeDoingScheduling;
    private volatile boolean called = false;
    /**
     * If non-null then this ListOfScheduledCallable has been submitted to an executor.
     */
    private volatile Future<ListOfScheduledCallable> future;

    public ListOfScheduledCallable(final Object treeDoingScheduling) {
        this.scheduled = new ArrayList<AbstractScheduled>();
        this.treeDoingScheduling = treeDoingScheduling;
    }

    public ListOfScheduledCallable() {
        this(null);
    }

    /**
     * Inserts the schedule before the last one added, so the first added schedule always stays last.
     *
     * Note: the order in which add is called is important.
     */
    public void add(final AbstractScheduled schedule) {
        if (this.scheduled == null) {
            throw new NullPointerException("schedule");
        } else if (this.scheduled.isEmpty()) {
            this.scheduled.add(schedule);
        } else {
            // After adding A, B and C the list is [B, C, A]. A stays last and later schedules keep
            // their relative order.
            this.scheduled.add(this.scheduled.size() - 1, schedule);
        }
    }

    /**
     * Evaluates all schedules once; later calls return without evaluating again.
     */
    @Override
    public ListOfScheduledCallable call() {
        if (this.called) {
            return this;
        }
        // The flag is set before the loop, so later calls return at once even if an evaluation
        // stopped with an exception.
        this.called = true;
        for(final AbstractScheduled schedule : this.scheduled) {
            schedule.eval();
        }
        return this;
    }

    /**
     * Waits for the submitted execution if this has been submitted, otherwise returns this.
     */
    public ListOfScheduledCallable get() throws ExecutionException, InterruptedException {
        // When submitted, future.get rethrows any failure of call as an ExecutionException.
        return future != null ? future.get() : this;
    }

    public void submitIO(ExecutorProvider executorProvider, EvaluationThreadMetricsRecorder metricRecorder) throws ScriptException {
        // A second submission is rejected even if the first one has already finished.
        if (future != null) {
            throw new IllegalStateException("Cannot submit multiple times");
        }

        this.future = executorProvider.submit(this, metricRecorder);
    }

    @Override
    public String toString() {
        if(this.scheduled == null) {
            return "null scheduled";
        }
        final List<AbstractScheduled> r = this.scheduled;
        final int length = r.size();
        if (length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(r.get(0).toString());
        for (int i = 1; i < length; i++) {
            sb.append(',');
            AbstractScheduled s = r.get(i);
            sb.append(s.toString());
        }
        return sb.toString();
    }


}
