package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class represents data that has been aggregated over a time period into lists of data according to set columns. It is used by
 * {@link AggregatedDataCollector} to aggregate the data objects passed to it (specifically, data objects that subclass
 * {@link LoggingData}).
 */
public abstract class AggregatedData<L extends LoggingData> {
    
    /**
     * Determines which of the columns of an AggregatedData are output at each level: a trace line per record, a summary, or the
     * per-key details. Which columns are shown at each level is defined by {@link AggregatedColumn}.
     */
    public static enum MonitoringLevel {
        TRACE, SUMMARY, DETAILS;

        /**
         * The default branch cannot be reached with the three constants above; it hides the
         * column.
         */
        public boolean isColumnVisible(final AggregatedColumn column) {
            switch (this) {
                case TRACE:
                    return column.isShownInTrace();
                case SUMMARY:
                    return column.isShownInSummary();
                case DETAILS:
                    return column.isShownInDetails();
                default:
                    return false;
            }
        }
    }
    
    abstract static class AbstractLogLayout extends CsvLayout {
        public AbstractLogLayout(final AggregatedColumn[] columns, final MonitoringLevel monitoringLevel) {
            // The header lists only the columns visible at this level, in array order. getAndReset
            // emits values in that same order, which keeps rows and header aligned.
            setColumnNames(AggregatedData.getColumnNames(columns, monitoringLevel));
            setAddTimestamp(true);
        }
    }

    public static String getColumnNames(final AggregatedColumn[] dataColumns, final MonitoringLevel view) {
        final List<String> csvColumns = new ArrayList<String>();
        // The timestamp value itself comes from setAddTimestamp(true), not from the data rows.
        csvColumns.add("Timestamp");
        for (AggregatedColumn column : dataColumns) {
            if (view.isColumnVisible(column)) {
                csvColumns.add(column.getColumnName());
            }
        }
        return Joiner.on(",").join(csvColumns);
    }

    public static List<List<Object>> getAndResetDetails(final Collection<? extends AggregatedData> detailedData) {
        final List<List<Object>> detailLists = new ArrayList<List<Object>>();
        for (final AggregatedData details : detailedData) {
            final List<Object> detailList = details.getAndReset(MonitoringLevel.DETAILS);
            // Keys with no recorded data return null and produce no details row.
            if (null != detailList) {
                detailLists.add(detailList);
            }
        }
        return detailLists;
    }

    /**
     * Returns the values of the columns visible at the given level and resets the recorded data.
     * 
     * @return the column values, or null for the details level when no data has been recorded
     */
    public List<Object> getAndReset(final MonitoringLevel level) {
        final List<Object> statsList = new ArrayList<Object>();
        // An empty record at the details level returns before reset() runs. Summary and trace
        // always return a row, even when nothing was recorded.
        if (level.equals(MonitoringLevel.DETAILS) && isEmpty()) {
            return null;
        }
        for (AggregatedData.AggregatedColumn column : getColumns()) {
            if (level.isColumnVisible(column)) {
                // Values are looked up by the column's toString(), not by getColumnName(), so
                // getValueForColumn must accept toString() names.
                statsList.add(getValueForColumn(column.toString()));
            }
        }
        // Reset runs after all values are read, so the returned row covers the period that just
        // ended.
        reset();
        return statsList;
    }

    public abstract void recordData(final L loggingData);

    public abstract boolean isEmpty();

    protected abstract void reset();

    public abstract AggregatedColumn[] getColumns();

    public abstract Object getValueForColumn(final String name);

    public abstract List<Object> getTraceLine(final L loggingData);

    /**
     * Common interface for the columns of AggregatedData, defining at which monitoring levels each column is shown.
     */
    public interface AggregatedColumn {
        String getColumnName();

        boolean isShownInTrace();

        boolean isShownInSummary();

        boolean isShownInDetails();
    }
}
