/*
 * Aggregates offline action-list request records into running statistics and renders them as
 * report rows. Each OfflineLoggingData passed to recordData updates a counter keyed by interaction
 * type and five metrics, and it skips null fields. getTraceLine formats a single record into the
 * trace-visible columns and does not touch the stored state. Report code then reads aggregates by
 * enum constant name through getValueForColumn, and getColumns and the nested layouts expose the
 * same column set. reset clears all six accumulators together, so every statistic restarts from
 * the same point.
 */
package com.torneno.common.monitoring;

import com.torneno.common.EnumeratedCounter;
import com.torneno.common.rest.ClientInteractionType;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data objects for generating an aggregated offline report
 */
public class OfflineAggregatedData extends AggregatedData<OfflineLoggingData> {

    /** Action list request metrics */
    private EnumeratedCounter<ClientInteractionType> actionListReqInteractionTypes = new EnumeratedCounter<ClientInteractionType>();
    /**
     * These metrics are fed from the total time, response size and time-since-last fields. Each
     * one receives a value only when its field is non-null, so their counts can differ from each
     * other and from the interaction-type counter.
     */
    private Metric actionListReqTimes = new Metric();
    private Metric actionListRespSizes = new Metric();
    private Metric timeSinceLastActionListReqs = new Metric();

    /** Action count metrics */
    private Metric totalActionCounts = new Metric();
    /**
     * totalActionCounts also decides isEmpty, while offlineActionCounts is only reported.
     */
    private Metric offlineActionCounts = new Metric();

    private static final Logger LOGGER = Logger.getLogger(OfflineAggregatedData.class);

    /**
     * Reset the data object
     */
    @Override
    protected void reset() {
        // Every accumulator that getValueForColumn reads is cleared here. A new metric field must
        // be added to this list too, or it would keep its values across resets.
        actionListReqInteractionTypes.reset();
        actionListReqTimes.reset();
        actionListRespSizes.reset();
        timeSinceLastActionListReqs.reset();
        totalActionCounts.reset();
        offlineActionCounts.reset();
    }

    @Override
    public void recordData(OfflineLoggingData body) {
        // A null body fails at once with Guava's NullPointerException, before any accumulator
        // changes. Null fields inside the body are tolerated below.
        Preconditions.checkNotNull(body);
        ClientInteractionType interactionType = body.getInteractionType();
        // Records without an interaction type are not counted, so TOTAL_ACTION_LIST_COUNT can be
        // lower than the number of bodies recorded.
        if (interactionType != null) {
            actionListReqInteractionTypes.increment(interactionType);
        }
        recordIfNotNull(actionListRespSizes, body.getResponseSize());
        recordIfNotNull(actionListReqTimes, body.getTotalTime());
        recordIfNotNull(totalActionCounts, body.getTotalActionCount());
        recordIfNotNull(offlineActionCounts, body.getOfflineActionCount());
        recordIfNotNull(timeSinceLastActionListReqs, body.getTimeSinceLast());
    }

    /**
     * Record a new value for the metric but only if the value is not null
     *
     * @param metric metric to record in
     * @param value value to record
     */
    private void recordIfNotNull(Metric metric, Long value) {
        // Skipping null keeps absent fields out of min, mean and max rather than recording them as
        // a value.
        if (value != null) {
            metric.record(value);
        }
    }

    @Override
    public List<Object> getTraceLine(OfflineLoggingData data) {
        // The loop runs in enum declaration order, not in the case order of the switch below.
        // Trace values therefore come out as time, total count, offline count, response size, time
        // since last, then interaction type.
        OfflineAggregatedColumn[] dataColumns = OfflineAggregatedColumn.values();
        List<Object> line = new ArrayList<Object>(dataColumns.length);
        for (OfflineAggregatedColumn column : dataColumns) {
            // Only the first six constants have the trace flag set, so every summary column is
            // skipped here.
            if (column.isShownInTrace()) {
                switch (column) {
                case EVAL_TIME:
                    line.add(data.getTotalTime());
                    break;
                case TOTAL_ACTION_COUNT:
                    line.add(data.getTotalActionCount());
                    break;
                case OFFLINE_ACTION_COUNT:
                    line.add(data.getOfflineActionCount());
                    break;
                case RESPONSE_SIZE:
                    line.add(data.getResponseSize());
                    break;
                case INTERACTION_TYPE:
                    // The interaction type is written as its string form, or as null when it is
                    // missing, instead of failing.
                    line.add(data.getInteractionType() == null ? null : data.getInteractionType().toString());
                    break;
                case TIME_SINCE_LAST_ACTION_LIST_REQUEST:
                    line.add(data.getTimeSinceLast());
                    break;
                default:
                    break;
                }
            }
        }
        return line;
    }

    @Override
    public Object getValueForColumn(String columnName) {
        // The lookup uses the enum constant name, such as MEAN_ACTION_LIST_TIME, not the display
        // label given to the constructor.
        OfflineAggregatedColumn column = null;
        try {
            column = OfflineAggregatedColumn.valueOf(columnName);
        } catch (IllegalArgumentException e) {
            // An unknown name is logged and yields null instead of propagating the exception. A
            // null name makes valueOf throw NullPointerException, which this catch does not
            // handle.
            LOGGER.error("Attempt to access invalid report data column [" + columnName + "]");
            return null;
        }

        // Trace-only columns such as EVAL_TIME have no case here, so they fall through to the null
        // return below.
        switch (column) {
        case MIN_TOTAL_ACTION_COUNT:
            return totalActionCounts.getMin();
        case MEAN_TOTAL_ACTION_COUNT:
            return totalActionCounts.getMean();
        case MAX_TOTAL_ACTION_COUNT:
            return totalActionCounts.getMax();
        case MIN_OFFLINE_ACTION_COUNT:
            return offlineActionCounts.getMin();
        case MEAN_OFFLINE_ACTION_COUNT:
            return offlineActionCounts.getMean();
        case MAX_OFFLINE_ACTION_COUNT:
            return offlineActionCounts.getMax();
        case FOREGROUND_ACTION_LIST_COUNT:
            // The FOREGROUND, REQUESTED and SCHEDULED counts are read one type at a time from the
            // interaction-type counter, while TOTAL_ACTION_LIST_COUNT uses its overall count.
            return actionListReqInteractionTypes.getCount(ClientInteractionType.FOREGROUND);
        case TOTAL_ACTION_LIST_COUNT:
            return actionListReqInteractionTypes.getTotalCount();
        case MEAN_ACTION_LIST_TIME:
            return actionListReqTimes.getMean();
        case MIN_ACTION_LIST_TIME:
            return actionListReqTimes.getMin();
        case MAX_ACTION_LIST_TIME:
            return actionListReqTimes.getMax();
        case MEAN_ACTION_LIST_SIZE:
            return actionListRespSizes.getMean();
        case MIN_ACTION_LIST_SIZE:
            return actionListRespSizes.getMin();
        case MAX_ACTION_LIST_SIZE:
            return actionListRespSizes.getMax();
        case MAX_ACTION_LIST_TIME_SINCE_LAST:
            return timeSinceLastActionListReqs.getMax();
        case MIN_ACTION_LIST_TIME_SINCE_LAST:
            return timeSinceLastActionListReqs.getMin();
        case MEAN_ACTION_LIST_TIME_SINCE_LAST:
            return timeSinceLastActionListReqs.getMean();
        case REQUESTED_ACTION_LIST_COUNT:
            return actionListReqInteractionTypes.getCount(ClientInteractionType.REQUESTED);
        case SCHEDULED_ACTION_LIST_COUNT:
            return actionListReqInteractionTypes.getCount(ClientInteractionType.SCHEDULED);
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is judged from totalActionCounts alone. Bodies whose total action count is
        // null never touch that metric, so they leave this result unchanged.
        return totalActionCounts.getTotal() == 0;
    }

    @Override
    public AggregatedColumn[] getColumns() {
        return OfflineAggregatedColumn.values();
    }

    /**
     * Columns for the trace, details, and summary logging
     */
    enum OfflineAggregatedColumn implements AggregatedColumn {
        /**
         * The arguments are label, trace flag, summary flag and details flag. No constant is shown
         * in details; the first six are trace-only and the rest are summary-only.
         */
        EVAL_TIME("Evaluation Time (ms)", true, false, false),
        TOTAL_ACTION_COUNT("Total Action Count", true, false, false),
        OFFLINE_ACTION_COUNT("Offline Action Count", true, false, false),
        RESPONSE_SIZE("Response Size (bytes)", true, false, false),
        TIME_SINCE_LAST_ACTION_LIST_REQUEST("Time Since Last Action List Request (min)", true, false, false),
        INTERACTION_TYPE("Interaction Type", true, false, false),

        TOTAL_ACTION_LIST_COUNT("Total Action List Request Count", false, true, false),
        SCHEDULED_ACTION_LIST_COUNT("Scheduled Action List Request Count", false, true, false),
        FOREGROUND_ACTION_LIST_COUNT("Foreground Action List Request Count", false, true, false),
        REQUESTED_ACTION_LIST_COUNT("Requested Action List Request Count", false, true, false),
        MEAN_ACTION_LIST_TIME("Mean Action List Request Time (ms)", false, true, false),
        MIN_ACTION_LIST_TIME("Minimum Action List Request Time (ms)", false, true, false),
        MAX_ACTION_LIST_TIME("Maximum Action List Request Time (ms)", false, true, false),
        MEAN_TOTAL_ACTION_COUNT("Mean Total Actions", false, true, false),
        MIN_TOTAL_ACTION_COUNT("Minimum Total Actions", false, true, false),
        MAX_TOTAL_ACTION_COUNT("Maximum Total Actions", false, true, false),
        MEAN_OFFLINE_ACTION_COUNT("Mean Offline Actions", false, true, false),
        MIN_OFFLINE_ACTION_COUNT("Minimum Offline Actions", false, true, false),
        MAX_OFFLINE_ACTION_COUNT("Maximum Offline Actions", false, true, false),
        MEAN_ACTION_LIST_SIZE("Mean Action List Response Size (bytes)", false, true, false),
        MIN_ACTION_LIST_SIZE("Minimum Action List Response Size (bytes)", false, true, false),
        MAX_ACTION_LIST_SIZE("Maximum Action List Response Size (bytes)", false, true, false),
        MEAN_ACTION_LIST_TIME_SINCE_LAST("Mean Time Since Last Action List Request (min)", false, true, false),
        MIN_ACTION_LIST_TIME_SINCE_LAST("Minimum Time Since Last Action List Request (min)", false, true, false),
        MAX_ACTION_LIST_TIME_SINCE_LAST("Maximum Time Since Last Action List Request (min)", false, true, false);

        private final String columnName;
        private final boolean showInDetails;
        private final boolean showInSummary;
        private final boolean showInTrace;

        /**
         * The parameter order differs from the field declaration order above. The assignments pair
         * them by name, so enum arguments must follow the parameter order.
         */
        private OfflineAggregatedColumn(String columnName, boolean showInTrace, boolean showInSummary, boolean showInDetails) {
            this.columnName = columnName;
            this.showInTrace = showInTrace;
            this.showInSummary = showInSummary;
            this.showInDetails = showInDetails;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public boolean isShownInTrace() {
            return showInTrace;
        }

        @Override
        public boolean isShownInSummary() {
            return showInSummary;
        }

        @Override
        public boolean isShownInDetails() {
            return showInDetails;
        }
    }

    /**
     * This layout is built from the same enum that getTraceLine and getColumns iterate, so the
     * trace header and the trace values share one column list.
     */
    public static class TraceLayout extends AbstractLogLayout {
        public TraceLayout() {
            super(OfflineAggregatedColumn.values(), MonitoringLevel.TRACE);
        }
    }

    public static class SummaryLayout extends AbstractLogLayout {
        public SummaryLayout() {
            super(OfflineAggregatedColumn.values(), MonitoringLevel.SUMMARY);
        }
    }
}
