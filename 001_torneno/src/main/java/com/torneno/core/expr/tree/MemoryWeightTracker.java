/*
 * Charges temporary memory weight to the per-evaluation metrics of the top context. It keeps its
 * own running total so that pop can release everything this tracker added. When the top context
 * has no metrics, every method returns at once and the accumulator stays null. Without an
 * evalPath, the call site is built with a null context and path.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationMetrics;
import com.torneno.core.expr.PerEvaluationEvaluationMetrics;
import com.torneno.core.expr.monitoring.CallSiteInfo;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

public class MemoryWeightTracker {

    private final boolean trackMetrics;

    private final EvaluationMetrics evaluationMetrics;

    private final AtomicLong accumulator;

    private final CallSiteInfo callSiteInfo;

    public MemoryWeightTracker(AppianScriptContextTop topContext, EvalPath evalPath) {
        if (evalPath != null) {
            this.callSiteInfo = new CallSiteInfo(topContext, evalPath, -1);
        } else {
            this.callSiteInfo = new CallSiteInfo(null, null, -1);
        }

        Optional<PerEvaluationEvaluationMetrics> evaluationMetricsOptional = topContext.getEvaluationMetrics();
        this.trackMetrics = evaluationMetricsOptional.isPresent();
        if (trackMetrics) {
            this.evaluationMetrics = evaluationMetricsOptional.get();
            this.accumulator = new AtomicLong(0L);
        } else {
            this.evaluationMetrics = null;
            this.accumulator = null;
        }
    }

    public void add(long weight) {
        if (!trackMetrics) return;

        accumulator.getAndAdd(weight);
        evaluationMetrics.incrementTemporaryMemoryWeight(weight, callSiteInfo);
    }

    /**
     * Charges the weight to the given call site instead of this tracker's, but still counts it in
     * the accumulator so that pop releases it.
     */
    public void add(long weight, CallSiteInfo callSiteInfo) {
        if (!trackMetrics) return;

        accumulator.getAndAdd(weight);
        evaluationMetrics.incrementTemporaryMemoryWeight(weight, callSiteInfo);
    }

    public void remove(long weight) {
        if (!trackMetrics) return;

        accumulator.getAndAdd(-weight);
        evaluationMetrics.decrementTemporaryMemoryWeight(weight);
    }

    /**
     *  Removes all tracked weight for this memory tracker.
     */
    public void pop() {
        if (!trackMetrics) return;

        // getAndSet zeroes the total atomically, so a second pop releases nothing. For example,
        // add(100), add(50) and remove(30) leave 120, which pop then decrements.
        evaluationMetrics.decrementTemporaryMemoryWeight(accumulator.getAndSet(0L));
    }
}
