/*
 * Holds one running Metric of product usage values under a label, which is either the summary or a
 * single feature key. recordData feeds each record's value into the metric, and getTraceLine
 * formats one record without changing state. getValueForColumn reads count, mean, min and max back
 * out by enum constant name. The same column enum decides, through the nested layouts, which
 * fields appear in trace, summary and details output.
 */
package com.torneno.common.monitoring;

import java.util.ArrayList;
import java.util.List;

public class ProductMetricsAggregatedData extends AggregatedData<ProductMetricsLoggingData> {
    private final String label;
    private Metric metric = new Metric(true);

    public ProductMetricsAggregatedData(String label) {
        this.label = label;
    }

    /**
     * Columns for the trace, details, and summary logging
     */
    public enum ProductMetricsColumn implements AggregatedColumn {
        /**
         * FEATURE_KEY appears in trace and details but not in summary, and METRIC is trace-only.
         * The four totals appear in summary and details.
         */
        FEATURE_KEY("Feature Key", true, false, true),
        METRIC("Metric", true, false, false),
        TOTAL_COUNT("Total Count", false, true, true),
        TOTAL_MEAN("Mean", false, true, true),
        TOTAL_MIN("Minimum", false, true, true),
        TOTAL_MAX("Maximum", false, true, true);

        private final String label;
        private final boolean showInTrace;
        private final boolean showInSummary;
        private final boolean showInDetails;

        private ProductMetricsColumn(String label, boolean showInTrace, boolean showInSummary, boolean showInDetails) {
            this.label = label;
            this.showInTrace = showInTrace;
            this.showInSummary = showInSummary;
            this.showInDetails = showInDetails;
        }

        @Override
        public String getColumnName() {
            return label;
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
     * Reset the data object
     */
    @Override
    protected void reset() {
        metric.reset();
    }

    @Override
    public void recordData(ProductMetricsLoggingData loggingData) {
        // Only the numeric value is recorded, and the record's feature key is not checked against
        // label.
        metric.record(loggingData.getMetric());
    }

    @Override
    public List<Object> getTraceLine(ProductMetricsLoggingData loggingData) {
        List<Object> line = new ArrayList<Object>();
        // Only FEATURE_KEY and METRIC pass the trace flag, so each trace line holds the key and
        // then the raw value.
        for (ProductMetricsColumn column : ProductMetricsColumn.values()) {
            if (column.isShownInTrace()) {
                switch (column) {
                case FEATURE_KEY:
                    line.add(loggingData.getFeatureKey());
                    break;
                case METRIC:
                    line.add(loggingData.getMetric());
                    break;
                default:
                    break;
                }
            }
        }
        return line;
    }

    @Override
    public boolean isEmpty() {
        return metric.getCount() == 0;
    }

    @Override
    public AggregatedColumn[] getColumns() {
        return ProductMetricsColumn.values();
    }

    public static class TraceLayout extends AbstractLogLayout {
        public TraceLayout() {
            super(ProductMetricsColumn.values(), MonitoringLevel.TRACE);
        }
    }

    public static class SummaryLayout extends AbstractLogLayout {
        public SummaryLayout() {
            super(ProductMetricsColumn.values(), MonitoringLevel.SUMMARY);
        }
    }

    public static class DetailsLayout extends AbstractLogLayout {
        public DetailsLayout() {
            super(ProductMetricsColumn.values(), MonitoringLevel.DETAILS);
        }
    }

    @Override
    public Object getValueForColumn(String columnName) {
        // An unknown name is not caught here, so valueOf throws IllegalArgumentException to the
        // caller.
        ProductMetricsColumn column = ProductMetricsColumn.valueOf(columnName);

        switch (column) {
        case FEATURE_KEY:
            // This returns the constructor label, so a details row shows its feature key and the
            // summary row shows summary.
            return label;
        case TOTAL_COUNT:
            return metric.getCount();
        case TOTAL_MEAN:
            return metric.getMean();
        case TOTAL_MIN:
            return metric.getMin();
        case TOTAL_MAX:
            return metric.getMax();
        }
        // This is reached for METRIC, which has no aggregate value.
        return null;
    }
}
