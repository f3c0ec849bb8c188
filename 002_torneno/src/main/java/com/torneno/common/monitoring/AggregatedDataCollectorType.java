/*
 * Identifies each monitored area and derives, from a short key, three log4j loggers (summary,
 * details and trace) plus two configuration keys for its reporting periods. All of these are
 * computed once in the constructor. The period getters look the values up in the
 * MonitoringConfiguration passed to them.
 */
package com.torneno.common.monitoring;

import org.apache.log4j.Logger;

public enum AggregatedDataCollectorType {

    DATA_STORE("data-store"), EXPRESSION("expressions"), REPORT("reporting"), REST("rest"), SAIL("sail"), SMART_SERVICES("smart-services"), WEB_API(
            "web-api"), OFFLINE("offline"), LDAP("ldap"), PRODUCT_METRICS("product-metrics");

    private static final String DETAILS_PERIOD_SUFFIX = ".DETAILS_PERIOD";
    private static final String SUMMARY_PERIOD_SUFFIX = ".SUMMARY_PERIOD";
    private static final String LOGGER_PREFIX = "com.appian.perflogs.";
    private static final String LOGGER_SUMMARY_SUFFIX = "-summary";
    private static final String LOGGER_DETAILS_SUFFIX = "-details";
    private static final String LOGGER_TRACE_SUFFIX = "-trace";

    private Logger summaryLogger;
    private Logger detailsLogger;
    private Logger traceLogger;
    private String summaryPeriodKey;
    private String detailsPeriodKey;

    /**
     * For key "data-store", the loggers are LOGGER_PREFIX plus "data-store-summary",
     * "data-store-details" and "data-store-trace". The period keys are "data_store.SUMMARY_PERIOD"
     * and "data_store.DETAILS_PERIOD"; hyphens become underscores only in the period keys.
     */
    private AggregatedDataCollectorType(final String key) {
        this.summaryLogger = Logger.getLogger(LOGGER_PREFIX + key + LOGGER_SUMMARY_SUFFIX);
        this.detailsLogger = Logger.getLogger(LOGGER_PREFIX + key + LOGGER_DETAILS_SUFFIX);
        this.traceLogger = Logger.getLogger(LOGGER_PREFIX + key + LOGGER_TRACE_SUFFIX);

        String periodKey = key.replace("-", "_");
        this.summaryPeriodKey = periodKey + SUMMARY_PERIOD_SUFFIX;
        this.detailsPeriodKey = periodKey + DETAILS_PERIOD_SUFFIX;
    }

    public Logger getSummaryLogger() {
        return summaryLogger;
    }

    public Logger getDetailsLogger() {
        return detailsLogger;
    }

    public Logger getTraceLogger() {
        return traceLogger;
    }

    /**
     * Passes this type's precomputed key to the configuration, for example
     * "web_api.SUMMARY_PERIOD" for WEB_API.
     */
    public long getSummaryPeriod(MonitoringConfiguration config) {
        return config.getSummaryPeriodMs(this.summaryPeriodKey);
    }

    /**
     * Same lookup for the details period, for example "smart_services.DETAILS_PERIOD" for
     * SMART_SERVICES.
     */
    public long getDetailsPeriod(MonitoringConfiguration config) {
        return config.getDetailsPeriodMs(this.detailsPeriodKey);
    }

    public String getSummaryPeriodKey() {
        return summaryPeriodKey;
    }

    public String getDetailsPeriodKey() {
        return detailsPeriodKey;
    }
}
