/*
 * Static registry that maps each AggregatedDataCollectorType to its collector. Most collectors are
 * created once in the static initializer. The expression entry starts as null, and
 * getAggregatedDataCollector fills it from the application context on first request, after which
 * the stored bean is returned.
 */
package com.torneno.common.monitoring;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.monitoring.ldap.LdapAggregatedDataCollector;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;

public final class AggregatedDataCollectorProvider {
    
    /**
     * Shared by the getter and the test setter; a later put for a type replaces the earlier entry.
     */
    private static final HashMap<AggregatedDataCollectorType, AggregatedDataCollector> aggregatedDataCollectors = new HashMap<AggregatedDataCollectorType, AggregatedDataCollector>(10);

    static {
        // The expression collector is looked up lazily from the application context
        aggregatedDataCollectors.put(AggregatedDataCollectorType.DATA_STORE, new DataStoreAggregatedDataCollector());
        // Placeholder entry that the getter replaces with the bean on demand.
        aggregatedDataCollectors.put(AggregatedDataCollectorType.EXPRESSION, null);
        aggregatedDataCollectors.put(AggregatedDataCollectorType.REPORT, new ReportAggregatedDataCollector());
        aggregatedDataCollectors.put(AggregatedDataCollectorType.REST, new RestAggregatedDataCollector());
        aggregatedDataCollectors.put(AggregatedDataCollectorType.SAIL, new SailAggregatedDataCollector());
        aggregatedDataCollectors.put(AggregatedDataCollectorType.SMART_SERVICES, new SmartServicesAggregatedDataCollector());
        aggregatedDataCollectors.put(AggregatedDataCollectorType.WEB_API, new WebApiAggregatedDataCollector());
        aggregatedDataCollectors.put(AggregatedDataCollectorType.OFFLINE, new OfflineAggregatedDataCollector());
        aggregatedDataCollectors.put(AggregatedDataCollectorType.LDAP, new LdapAggregatedDataCollector());
        aggregatedDataCollectors.put(AggregatedDataCollectorType.PRODUCT_METRICS, new ProductMetricsAggregatedDataCollector());

    }

    private AggregatedDataCollectorProvider() {}

    public static AggregatedDataCollector getAggregatedDataCollector(final AggregatedDataCollectorType adc) {
        // The bean is fetched only while the stored value is null, so a collector installed
        // through the setter is kept.
        if (adc == AggregatedDataCollectorType.EXPRESSION && aggregatedDataCollectors.get(adc) == null) {
            aggregatedDataCollectors.put(AggregatedDataCollectorType.EXPRESSION, ApplicationContextHolder.getBean(ExpressionAggregatedDataCollector.class));
        }
        return aggregatedDataCollectors.get(adc);
    }

    @VisibleForTesting
    public static void setAggregatedDataCollector(final AggregatedDataCollectorType adc, final AggregatedDataCollector aggregatedDataCollector) {
        aggregatedDataCollectors.put(adc, aggregatedDataCollector);
    }

}
