/*
 * Aggregates web API calls. Each record adds its execution time and response size to two Metric
 * accumulators and bumps a counter for its status code's hundred-range. The WebApiColumns enum
 * flags each column for the trace, summary and details levels, and the three layouts build their
 * headers from those flags. getValueForColumn supplies aggregated values and getTraceLine supplies
 * one call's raw values. The no-argument constructor leaves the uuid, alias, username and method
 * null; the four-argument one stamps them for a single endpoint. reset replaces the metrics and
 * zeroes every bucket.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class WebApiAggregatedData extends AggregatedData<WebApiLoggingData> {
    /**
     * Each key is the lower bound of one bucket, so looking up 400 lands in [400, 500) and returns
     * that bucket's counter.
     */
    public static final int STATUS_CODE_RANGE_1XX_KEY = 100;
    public static final int STATUS_CODE_RANGE_2XX_KEY = 200;
    public static final int STATUS_CODE_RANGE_3XX_KEY = 300;
    public static final int STATUS_CODE_RANGE_4XX_KEY = 400;
    public static final int STATUS_CODE_RANGE_5XX_KEY = 500;

    private Metric execution;
    private Metric responseSize;
    /**
     * AtomicInteger values let a bucket be incremented in place without putting a new value back
     * into the range map.
     */
    private RangeMap<Integer, AtomicInteger> statusCodeRangeCounterMap = TreeRangeMap.create();

    private String uuid;
    private String urlAlias;
    private String username;
    private String httpMethod;

    /**
     * The flags are trace, summary and details, in that order. USERNAME, STATUS_CODE,
     * EXECUTION_TIME and RESPONSE_SIZE_IN_BYTES appear only in the trace. HTTPMETHOD, ALIAS and
     * UUID appear in both the trace and the details. EXECUTION_COUNT and the aggregated count,
     * time and size columns appear in both the summary and the details.
     */
    public enum WebApiColumns implements AggregatedColumn {
        HTTPMETHOD("HTTP Method", true, false, true),
        USERNAME("Username", true, false, false),
        ALIAS("Endpoint", true, false, true),
        UUID("UUID", true, false, true),
        STATUS_CODE("Status code", true, false, false),
        EXECUTION_TIME("Execution time (ms)", true, false, false),
        RESPONSE_SIZE_IN_BYTES("Response size (bytes)", true, false, false),
        EXECUTION_COUNT("Execution Count", false, true, true),
        STATUS_CODE_1XX("Status code 1xx count", false, true, true),
        STATUS_CODE_2XX("Status code 2xx count", false, true, true),
        STATUS_CODE_3XX("Status code 3xx count", false, true, true),
        STATUS_CODE_4XX("Status code 4xx count", false, true, true),
        STATUS_CODE_5XX("Status code 5xx count", false, true, true),
        EXECUTION_TIME_MEAN_IN_MS("Mean execution time (ms)", false, true, true),
        EXECUTION_TIME_MIN_IN_MS("Min execution time (ms)", false, true, true),
        EXECUTION_TIME_MAX_IN_MS("Max execution time (ms)", false, true, true),
        RESPONSE_SIZE_MEAN_IN_BYTES("Mean response size (bytes)", false, true, true),
        RESPONSE_SIZE_MIN_IN_BYTES("Min response size (bytes)", false, true, true),
        RESPONSE_SIZE_MAX_IN_BYTES("Max response size (bytes)", false, true, true);

        private final String label;
        private final boolean showInTrace;
        private final boolean showInSummary;
        private final boolean showInDetails;

        WebApiColumns(final String label, final boolean showInTrace, final boolean showInSummary, final boolean showInDetails) {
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

    public static class TraceLayout extends AbstractLogLayout {
        public TraceLayout() {
            super(WebApiColumns.values(), MonitoringLevel.TRACE);
        }
    }

    public static class DetailsLayout extends AbstractLogLayout {
        public DetailsLayout() {
            super(WebApiColumns.values(), MonitoringLevel.DETAILS);
        }
    }

    public static class SummaryLayout extends AbstractLogLayout {
        public SummaryLayout() {
            super(WebApiColumns.values(), MonitoringLevel.SUMMARY);
        }
    }

    /**
     * The whole column array is passed to AggregatedData.getColumnNames together with the level,
     * and that method's result becomes the header string.
     */
    protected abstract static class AbstractLogLayout extends CsvLayout {
        public AbstractLogLayout(AggregatedColumn[] columns, MonitoringLevel monitoringLevel) {
            setColumnNames(AggregatedData.getColumnNames(columns, monitoringLevel));
            setAddTimestamp(true);
        }
    }

    /**
     * init must run here so the Metric fields and the buckets exist before the first recordData
     * call.
     */
    public WebApiAggregatedData() {
        init();
    }

    /**
     * this() runs first, so the metrics and buckets are ready before the identity fields are
     * stored.
     */
    public WebApiAggregatedData(String uuid, String urlAlias, String username, String httpMethod) {
        this();
        this.uuid = uuid;
        this.urlAlias = urlAlias;
        this.username = username;
        this.httpMethod = httpMethod;
    }

    private void init() {
        this.execution = new Metric();
        this.responseSize = new Metric();

        resetStatusCodeMap();
    }

    /**
     * The map is cleared first so that a reset drops the old counters. The loop runs for i = 100,
     * 200, 300, 400 and 500, creating five buckets from [100, 200) up to [500, 600).
     */
    private void resetStatusCodeMap() {
        statusCodeRangeCounterMap.clear();
        for (int i = 100; i <= 500; i += 100) {
            statusCodeRangeCounterMap.put(Range.closedOpen(i, (i + 100)), new AtomicInteger());
        }
    }

    @Override
    public void recordData(WebApiLoggingData loggingData) {
        execution.record(loggingData.getExecutionTimeInMs());
        responseSize.record(loggingData.getResponseSizeInBytes());

        // A code of 404 finds the [400, 500) bucket. A code such as 0, 99 or 600 matches no range,
        // so it returns null and the call counts only toward the execution and response-size
        // metrics.
        AtomicInteger statusCodeCounter = statusCodeRangeCounterMap.get(loggingData.getStatusCode());
        if (statusCodeCounter != null) {
            statusCodeCounter.incrementAndGet();
        }
    }

    @Override
    public boolean isEmpty() {
        // Every recordData call records exactly one execution, so an execution count of zero means
        // nothing has been recorded since the last reset.
        return execution.getCount() == 0;
    }

    @Override
    protected void reset() {
        init();
    }

    @Override
    public AggregatedColumn[] getColumns() {
        return WebApiColumns.values();
    }

    @Override
    public Object getValueForColumn(String column) {
        // The argument must be a constant name such as "EXECUTION_COUNT", not its label, because
        // Enum.valueOf throws IllegalArgumentException for any other string. The trace-only
        // columns STATUS_CODE, EXECUTION_TIME and RESPONSE_SIZE_IN_BYTES have no aggregated value
        // and return null.
        switch (WebApiColumns.valueOf(column)) {
            case UUID:
                return uuid;
            case ALIAS:
                return urlAlias;
            case EXECUTION_COUNT:
                return execution.getCount();
            case HTTPMETHOD:
                return httpMethod;
            case USERNAME:
                return username;
            case STATUS_CODE_1XX:
                return getStatusCodeRangeCount(STATUS_CODE_RANGE_1XX_KEY);
            case STATUS_CODE_2XX:
                return getStatusCodeRangeCount(STATUS_CODE_RANGE_2XX_KEY);
            case STATUS_CODE_3XX:
                return getStatusCodeRangeCount(STATUS_CODE_RANGE_3XX_KEY);
            case STATUS_CODE_4XX:
                return getStatusCodeRangeCount(STATUS_CODE_RANGE_4XX_KEY);
            case STATUS_CODE_5XX:
                return getStatusCodeRangeCount(STATUS_CODE_RANGE_5XX_KEY);
            case EXECUTION_TIME_MIN_IN_MS:
                return execution.getMin();
            case EXECUTION_TIME_MEAN_IN_MS:
                return execution.getMean();
            case EXECUTION_TIME_MAX_IN_MS:
                return execution.getMax();
            case RESPONSE_SIZE_MIN_IN_BYTES:
                return responseSize.getMin();
            case RESPONSE_SIZE_MEAN_IN_BYTES:
                return responseSize.getMean();
            case RESPONSE_SIZE_MAX_IN_BYTES:
                return responseSize.getMax();
            default:
                return null;
        }
    }

    /**
     * Each key lies inside one of the five ranges that resetStatusCodeMap always creates, so the
     * lookup finds a counter whenever the key is one of the constants above.
     */
    private Integer getStatusCodeRangeCount(int statusCodeRangeKey) {
        AtomicInteger statusCodeRangeCounter = statusCodeRangeCounterMap.get(statusCodeRangeKey);
        return statusCodeRangeCounter.get();
    }

    @Override
    public List<Object> getTraceLine(WebApiLoggingData loggingData) {
        // The columns are walked in declaration order, and only the trace-flagged ones are kept.
        // That yields seven values: method, username, alias, uuid, status code, execution time and
        // response size.
        WebApiColumns[] columnArray = WebApiColumns.values();
        // The capacity is sized for all 19 constants, although only seven values are added.
        List<Object> traceLine = Lists.newArrayListWithCapacity(columnArray.length);
        for (WebApiColumns column : columnArray) {
            if (column.isShownInTrace()) {
                switch (column) {
                    case UUID:
                        traceLine.add(loggingData.getUuid());
                        break;
                    case ALIAS:
                        traceLine.add(loggingData.getUrlAlias());
                        break;
                    case HTTPMETHOD:
                        traceLine.add(loggingData.getHttpMethod());
                        break;
                    case USERNAME:
                        traceLine.add(loggingData.getUsername());
                        break;
                    case EXECUTION_TIME:
                        traceLine.add(loggingData.getExecutionTimeInMs());
                        break;
                    case RESPONSE_SIZE_IN_BYTES:
                        traceLine.add(loggingData.getResponseSizeInBytes());
                        break;
                    case STATUS_CODE:
                        traceLine.add(loggingData.getStatusCode());
                        break;
                    default:
                        break;
                }
            }
        }
        return traceLine;
    }
}
