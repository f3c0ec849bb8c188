/*
 * Turns a UserStats snapshot into one CSV row whose values line up with the Layout header:
 * Timestamp, then the three UserColumn labels in declaration order. Only static members are used,
 * and the private constructor prevents instances.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class UserMetrics {
    private UserMetrics() {
    }

    public enum UserColumn {
        TOTAL_USERS("Total Users"),
        ACTIVE_USERS("Active Users"),
        ACTIVE_SYSADMINS("Active System Administrators");

        private String label;

        UserColumn(String label) {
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
            for (UserColumn column : UserColumn.values()) {
                columns.add(column.getColumnName());
            }
            // The labels contain no commas, so joining them with "," gives a header of four
            // distinct columns.
            setColumnNames(StringUtils.join(columns, ","));
            setAddTimestamp(true);
        }
    }

    public static List<Object> getStatsAsList(UserStats userStats) {
        List<Object> dataList = new ArrayList<>();

        for (UserColumn column : UserColumn.values()) {
            dataList.add(getDataForColumn(userStats, column));
        }
        return dataList;
    }

    /**
     * Each column maps to one UserStats getter. The default returns null, which can only happen
     * for a constant added without a matching case, and that column's cell would then be null.
     */
    private static Object getDataForColumn(UserStats stats, UserColumn column) {
        switch (column) {
        case TOTAL_USERS:
            return stats.getTotalUsers();
        case ACTIVE_USERS:
            return stats.getActiveUsers();
        case ACTIVE_SYSADMINS:
            return stats.getActiveSystemAdmins();
        default:
            return null;
        }
    }
}
