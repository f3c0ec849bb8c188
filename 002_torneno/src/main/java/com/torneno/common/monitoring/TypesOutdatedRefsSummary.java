/*
 * Tallies object dependencies into per-category counters and turns them into one CSV row. Callers
 * feed each dependency to increment, which picks a counter from the dependency's type and, for
 * rules, from the preferred editor. getDataMetricsAsList then reads the counters in the enum's
 * declaration order, the same order that Layout uses for its header after the leading Timestamp
 * column. Counts start at zero and only grow for the life of an instance.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;
import com.torneno.ix.analysis.index.ObjectDependencies;

import java.util.ArrayList;
import java.util.List;

class TypesOutdatedRefsSummary {

    private int datastoreCount = 0;
    private int datatypeCount = 0;
    private int expressionRuleCount = 0;
    private int interfaceCount = 0;
    private int processModelCount = 0;
    private int recordTypeCount = 0;
    private int reportCount = 0;
    private int webAPICount = 0;

    /**
     * Declaration order sets both the header order in Layout and the value order in
     * getDataMetricsAsList, so the two stay aligned when constants are reordered. A new constant
     * also needs a case in getDataForColumn, or that method throws.
     */
    private static enum TypesOutdatedRefsSummaryColumn {
        DATA_STORE_COUNT("Data Store Count"),
        DATA_TYPE_COUNT("Data Type Count"),
        EXPRESSION_RULE_COUNT("Expression Rule Count"),
        INTERFACE_COUNT("Interface Count"),
        PROCESS_MODEL_COUNT("Process Model Count"),
        RECORD_TYPE_COUNT("Record Type Count"),
        REPORT_COUNT("Report Count"),
        WEB_API_COUNT("Web API Count");

        private String label;

        TypesOutdatedRefsSummaryColumn(String label) {
            this.label = label;
        }

        private String getColumnName() {
            return label;
        }
    }

    /**
     * Increases the count depending on the dependency details by 1
     * @param od object dependency
     */
    public void increment(final ObjectDependencies od, final String preferredEditor) {
        // Only the types listed here are accepted; any other dependency type reaches the default
        // and throws IllegalArgumentException, so callers must pass only these types.
        switch (od.getType()) {
            case DATA_STORE:
                ++datastoreCount;
                break;
            case DATA_TYPE:
                ++datatypeCount;
                break;
            case FREEFORM_RULE:
                // The constant is on the left, so a null preferredEditor is safe and counts as an
                // expression rule. The match is exact: "Interface" also counts as an expression
                // rule.
                if ("interface".equals(preferredEditor)) {
                    ++interfaceCount;
                } else {
                    ++expressionRuleCount;
                }
                break;
            case PROCESS_MODEL:
                ++processModelCount;
                break;
            case RECORD_TYPE:
                ++recordTypeCount;
                break;
            // Both report types fall through to one shared counter, so two tempo reports and one
            // task report give a report count of 3.
            case TEMPO_REPORT:
            case TASK_REPORT:
                ++reportCount;
                break;
            case WEB_API:
                ++webAPICount;
                break;
            default:
                throw new IllegalArgumentException("Unexpected type: " + od.getType());
        }
    }

    public int getDatastoreCount() {
        return datastoreCount;
    }

    public int getDatatypeCount() {
        return datatypeCount;
    }

    public int getExpressionRuleCount() {
        return expressionRuleCount;
    }

    public int getInterfaceCount() {
        return interfaceCount;
    }

    public int getProcessModelCount() {
        return processModelCount;
    }

    public int getRecordTypeCount() {
        return recordTypeCount;
    }

    public int getReportCount() {
        return reportCount;
    }

    public int getWebAPICount() {
        return webAPICount;
    }

    public static class Layout extends CsvLayout {
        public Layout() {
            List<String> columns = new ArrayList<>();
            columns.add("Timestamp");
            // The header is Timestamp followed by the eight labels, nine columns in total, while
            // the data row holds only the eight counts.
            for (TypesOutdatedRefsSummaryColumn column : TypesOutdatedRefsSummaryColumn.values()) {
                columns.add(column.getColumnName());
            }
            // The names are passed as a list here, whereas the other layouts in this package join
            // them into one comma-separated string.
            setColumnNamesList(columns);
            setAddTimestamp(true);
        }
    }

    public List<Object> getDataMetricsAsList() {
        List<Object> dataList = new ArrayList<>();

        for (TypesOutdatedRefsSummaryColumn column : TypesOutdatedRefsSummaryColumn.values()) {
            dataList.add(getDataForColumn(column));
        }
        return dataList;
    }

    /**
     * The case order differs from the declaration order, which is harmless because each value is
     * found by its constant.
     */
    public Object getDataForColumn(TypesOutdatedRefsSummaryColumn column) {
        switch (column) {
            case DATA_TYPE_COUNT:
                return getDatatypeCount();
            case DATA_STORE_COUNT:
                return getDatastoreCount();
            case EXPRESSION_RULE_COUNT:
                return getExpressionRuleCount();
            case INTERFACE_COUNT:
                return getInterfaceCount();
            case PROCESS_MODEL_COUNT:
                return getProcessModelCount();
            case RECORD_TYPE_COUNT:
                return getRecordTypeCount();
            case REPORT_COUNT:
                return getReportCount();
            case WEB_API_COUNT:
                return getWebAPICount();
            default:
                throw new IllegalArgumentException("Undefined column: " + column);
            }
    }
}
