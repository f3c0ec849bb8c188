/*
 * Carries one product metric sample, a feature key and a long value, from the static recording
 * helpers to the aggregators. The setters are package-private, so only code in this package can
 * change a sample.
 */
package com.torneno.common.monitoring;

public class ProductMetricsLoggingData extends LoggingData {
    String featureKey;
    long metric;

    public ProductMetricsLoggingData(String featureKey, long metric) {
        super(-1L);
        this.featureKey = featureKey;
        this.metric = metric;
    }

    public long getMetric() {
        return metric;
    }

    void setMetric(long metric) {
        this.metric = metric;
    }

    public String getFeatureKey() {
        return featureKey;
    }

    void setFeatureKey(String featureKey) {
        this.featureKey = featureKey;
    }

}
