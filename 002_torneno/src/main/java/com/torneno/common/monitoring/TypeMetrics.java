/*
 * Turns a TypeStats snapshot into one CSV row of type counts and defines the matching header. The
 * TypeColumn enum is the single source of column order. The Layout builds its header by walking
 * the constants in declaration order after a leading Timestamp column, and getStatsAsList walks
 * the same constants to pick each count. Reordering or adding a constant therefore changes the
 * header and the data together.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;
import com.torneno.process.design.TypeStats;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class TypeMetrics {

    public enum TypeColumn {
        TOTAL_TYPES("Total Types"),
        SYSTEM_TYPES("System Types"),
        NAMESPACES("Namespaces"),
        TOTAL_CUSTOM_TYPES("Total Custom Types"),
        CUSTOM_COMPLEX_TYPES("Custom Complex Types"),
        CUSTOM_LIST_TYPES("Custom List Types"),
        CUSTOM_DEACTIVATED_TYPES("Deactivated Custom Types"),
        CUSTOM_VISIBLE_TYPES("Visible Custom Types"),
        CUSTOM_HIDDEN_TYPES("Hidden Custom Types"),
        CUSTOM_DESIGNER_TYPES("Designer-Created Custom Types"),
        CUSTOM_WEB_SERVICE_TYPES("Web Service Custom Types"),
        TEMPORARY_TYPES("Temporary Types"),
        IMPORTING_TYPES("Importing Types");

        private final String label;

        private TypeColumn(String columnName) {
            this.label = columnName;
        }

        public String getColumnName() {
            return label;
        }
    }

    public static class Layout extends CsvLayout {

        public Layout() {

            List<String> columns = new ArrayList<String>();
            columns.add("Timestamp");

            for (TypeColumn column : TypeColumn.values()) {
                columns.add(column.getColumnName());
            }

            setColumnNames(StringUtils.join(columns, ","));

            // getStatsAsList supplies no Timestamp value, so filling the header's first column is
            // left to this layout setting.
            setAddTimestamp(true);
        }
    }


    public static List<Object> getStatsAsList(TypeStats typeStats) {
        List<Object> dataList = new ArrayList<Object>();

        for (TypeColumn column : TypeColumn.values()) {
            dataList.add(getDataForColumn(typeStats, column));
        }

        return dataList;
    }

    /**
     * Private constructor: the class offers only static helpers and nested types.
     */
    private TypeMetrics() {
    }

    /**
     * Returns the boxed count from TypeStats for one column. All 13 constants have a case, so null
     * comes back only if a constant is added without one, which would leave a null cell in that
     * row.
     */
    private static Object getDataForColumn(TypeStats stats, TypeColumn column) {
        switch (column) {
        case TOTAL_TYPES:
            return stats.getTotalTypes();
        case SYSTEM_TYPES:
            return stats.getSystemTypes();
        case NAMESPACES:
            return stats.getNamespaces();
        case TOTAL_CUSTOM_TYPES:
            return stats.getTotalCustomTypes();
        case CUSTOM_COMPLEX_TYPES:
            return stats.getCustomComplexTypes();
        case CUSTOM_LIST_TYPES:
            return stats.getCustomListTypes();
        case CUSTOM_DEACTIVATED_TYPES:
            return stats.getCustomDeactivatedTypes();
        case CUSTOM_VISIBLE_TYPES:
            return stats.getCustomVisibleTypes();
        case CUSTOM_HIDDEN_TYPES:
            return stats.getCustomHiddenTypes();
        case CUSTOM_DESIGNER_TYPES:
            return stats.getCustomDesignerTypes();
        case CUSTOM_WEB_SERVICE_TYPES:
            return stats.getCustomWebServiceTypes();
        case TEMPORARY_TYPES:
            return stats.getTemporaryTypes();
        case IMPORTING_TYPES:
            return stats.getImportingTypes();
        default:
            return null;
        }
    }
}
