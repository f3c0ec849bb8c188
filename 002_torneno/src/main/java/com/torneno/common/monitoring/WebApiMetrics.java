/*
 * Turns a WebApiStats snapshot into one CSV row that lines up with the Layout header: Timestamp,
 * then the three WebApiMetricColumn labels in declaration order. The three values are the number
 * of web APIs, their total version count and the largest version count of any single web API. Only
 * static members are used, and the private constructor prevents instances.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;
import com.torneno.webapi.WebApiStats;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class WebApiMetrics {
    private WebApiMetrics() {
    }

    public enum WebApiMetricColumn {
        TOTAL_COUNT("Total Number of Web APIs"),
        TOTAL_VERSION_COUNT("Total Number of Web API Versions"),
        MAX_VERSIONS("Maximum Number of Versions for any Web API");

        private String label;

        WebApiMetricColumn(String label) {
            this.label = label;
        }

        public String getColumnName() {
            return label;
        }
    }

    public static class Layout extends CsvLayout {
        public Layout() {
            List<String> columns = new ArrayList<>();
            columns.add("Timestamp");
            for (WebApiMetricColumn column : WebApiMetricColumn.values()) {
                columns.add(column.getColumnName());
            }
            // None of the labels contains a comma, so the joined header splits back into exactly
            // four columns.
            setColumnNames(StringUtils.join(columns, ","));
            setAddTimestamp(true);
        }
    }

    public static List<Object> getStatsAsList(WebApiStats stats) {
        List<Object> dataList = new ArrayList<>();

        for (WebApiMetricColumn column : WebApiMetricColumn.values()) {
            dataList.add(getDataForColumn(stats, column));
        }
        return dataList;
    }

    /**
     * Each column maps to one WebApiStats getter. The default returns null only for a constant
     * added without a case, leaving that cell null.
     */
    private static Object getDataForColumn(WebApiStats stats, WebApiMetricColumn column) {
        switch (column) {
            case TOTAL_COUNT:
                return stats.getTotalCount();
            case TOTAL_VERSION_COUNT:
                return stats.getTotalVersionCount();
            case MAX_VERSIONS:
                return stats.getMaxVersions();
            default:
                return null;
        }
    }
}
