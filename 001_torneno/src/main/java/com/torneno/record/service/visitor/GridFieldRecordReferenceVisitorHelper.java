/*
 * Runs record-reference discovery for a grid over one parse tree, first with the grid-field
 * visitor and, if that pass reports failure, again with the plain record reference visitor. The
 * constructor stores the tree, the expression environment and a timing callback. getVisitorResults
 * builds a VisitorHelper from these for each pass. The fallback pass reuses the same tree,
 * environment and callback, so its timing is reported through the same consumer.
 */
package com.torneno.record.service.visitor;

import com.torneno.core.expr.Tree;
import com.torneno.core.expr.monitoring.ExpressionsMonitor;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;

import java.util.Collection;
import java.util.Collections;
import java.util.function.BiConsumer;

public class GridFieldRecordReferenceVisitorHelper {

    private final Collection<Tree> parseTrees;
    private final ExpressionEnvironment expressionEnvironment;
    private final BiConsumer<Double, ExpressionsMonitor> observeDiscoveryTime;

    public GridFieldRecordReferenceVisitorHelper(Tree parseTree,
                                                 ExpressionEnvironment expressionEnvironment,
                                                 BiConsumer<Double, ExpressionsMonitor> observeDiscoveryTime) {
        // VisitorHelper takes a collection of trees, so the single tree is wrapped in an immutable
        // one-element collection and every pass sees exactly this tree.
        this.parseTrees = Collections.singleton(parseTree);
        this.expressionEnvironment = expressionEnvironment;
        this.observeDiscoveryTime = observeDiscoveryTime;

    }

    /**
     * This function runs the GridFieldRecordReferenceVisitor to generate the field tracking data for the Grid component.
     * <p>
     * <p>
     * Any failure in the {@link com.torneno.record.service.visitor.GridFieldRecordReferenceVisitor} falls back to the {@link RecordReferenceVisitor}
     *
     * @param isGlobalDiscovery Whether this generation is part of our global discovery process.
     */
    public RecordReferenceVisitorResults getVisitorResults(boolean isGlobalDiscovery) {
        VisitorHelper<GridFieldRecordReferenceVisitorResults> gridFieldRecordReferenceVisitorHelper =
                new VisitorHelper<>(
                        parseTrees,
                        false,
                        expressionEnvironment,
                        GridFieldRecordReferenceVisitor.SUPPLIER,
                        observeDiscoveryTime
                );

        GridFieldRecordReferenceVisitorResults gridFieldRecordReferenceVisitorResults = gridFieldRecordReferenceVisitorHelper.getVisitorResults();
        // The failed status is the flag that the support class's handle methods set when they hit
        // a construct the grid-field pass cannot follow; in that case its partial results are
        // discarded.
        if (!gridFieldRecordReferenceVisitorResults.getFailedStatus()) {
            return gridFieldRecordReferenceVisitorResults.getResults();
        } else {
            // The fallback counter is only bumped for global discovery, so discovery started any
            // other way falls back without touching that metric.
            if (isGlobalDiscovery) {
                expressionEnvironment.getExpressionsMonitor().getDiscoveryMetricsObserver().incrementGridFieldDiscoveryFallbackCounter();
            }

            // The fallback builds a new helper with RecordReferenceVisitor.SUPPLIER, and its
            // results are returned as they are, with no failure check.
            VisitorHelper<RecordReferenceVisitorResults> recordReferenceVisitorHelper =
                    new VisitorHelper<>(
                            parseTrees,
                            false,
                            expressionEnvironment,
                            RecordReferenceVisitor.SUPPLIER,
                            observeDiscoveryTime
                    );

            return recordReferenceVisitorHelper.getVisitorResults();
        }

    }
}
