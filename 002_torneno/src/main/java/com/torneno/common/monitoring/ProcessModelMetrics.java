/*
 * Turns a ProcessModelStats snapshot into a CSV row whose columns are defined once by the
 * ProcessModelColumn enum. Layout builds its header from a leading Timestamp name followed by the
 * enum labels. getStatsAsList reads the statistics in that same enum order and adds no timestamp
 * of its own. Adding a statistic means adding an enum constant and a matching case in
 * getDataForColumn. Without the case, the column still appears in the header, but its value is
 * null.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;
import com.torneno.process.design.ProcessModelStats;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class ProcessModelMetrics {

    /**
     * The private constructor leaves only the static members and nested types for use.
     */
    private ProcessModelMetrics() {
    }

    /**
     * Declaration order is the CSV column order for both the header and the data, so reordering
     * constants moves the columns in both at once.
     */
    public enum ProcessModelColumn {
        PUBLISHED_MODELS("Published Models"),
        DRAFT_MODELS("Draft Models"),
        VERSION_MODELS("Past Versions of Models"),
        MODEL_ATTACHMENTS("Model Attachments"),
        MODEL_NOTES("Model Notes"),
        NO_CLEANUP("Models Configured Without Cleanup"),
        ARCHIVE_CLEANUP("Models Configured for Archive Cleanup"),
        DELETE_CLEANUP("Models Configured for Delete Cleanup"),
        DEFAULT_CLEANUP("Models Configured for Default Cleanup"),
        MAX_ARCHIVE_DELAY("Maximum Archive Delay"),
        MAX_DELETE_DELAY("Maximum Deletion Delay"),
        DEADLINES("Models with Deadlines"),
        SWIM_LANES("Swim Lanes"),
        INITIATOR_ALERTS("Models Alerting Initiator"),
        MODEL_OWNER_ALERTS("Models Alerting Owners"),
        EXPRESSION_ALERTS("Models Alerting by Expression"),
        USER_GROUP_ALERTS("Models Alerting Users and Groups"),
        NODES("Nodes"),
        MIN_NODES("Minimum Nodes in a Model"),
        MAX_NODES("Maximum Nodes in a Model"),
        ATTENDED_NODES("Attended Nodes"),
        MNI_NODES("MNI Nodes"),
        PARALLEL_MNI_NODES("Parallel MNI Nodes"),
        REPEATING_NODES("Repeating Nodes"),
        SCHEDULED_NODES("Scheduled Nodes"),
        ESCALATING_NODES("Escalating Nodes"),
        QUICK_TASKS("Quick Tasks"),
        NODE_ATTACHMENTS("Node Attachments"),
        NODE_NOTES("Node Notes"),
        MODEL_FORMS("Model Forms"),
        NODE_FORMS("Node Forms"),
        DYNAMIC_FORMS("Dynamic Forms"),
        JSP_FORMS("JSP Forms"),
        INTERNAL_FORMS("Internal Forms"),
        MOBILE_FORMS("Mobile Forms"),
        UNCHAINED_FLOWS("Unchained Flows"),
        CHAINED_FLOWS("Chained Flows");

        private String label;

        private ProcessModelColumn(String label) {
            this.label = label;
        }

        public String getColumnName() {
            return label;
        }
    }

    /**
     * A layout for logging Process Model Stats as CSV formatted data.
     */
    public static class Layout extends CsvLayout {
        public Layout() {
            // The header starts with Timestamp, followed by each label in order. For example, the
            // first entries become Timestamp,Published Models,Draft Models.
            List<String> columns = new ArrayList<String>();
            columns.add("Timestamp");
            for (ProcessModelColumn column : ProcessModelColumn.values()) {
                columns.add(column.getColumnName());
            }

            // Names are joined with bare commas and no quoting, so a label that contained a comma
            // would split into two header columns.
            setColumnNames(StringUtils.join(columns, ","));
            // This is set alongside the leading Timestamp name, since getStatsAsList supplies no
            // timestamp value.
            setAddTimestamp(true);
        }
    }

    /**
     * @return all statistics as a list to be inserted into {@link Layout}.
     */
    public static List<Object> getStatsAsList(ProcessModelStats processModelStats) {
        // The list gets one entry per enum constant, in declaration order, so its length always
        // equals ProcessModelColumn.values().length.
        List<Object> dataList = new ArrayList<Object>();
        for (ProcessModelColumn column : ProcessModelColumn.values()) {
            dataList.add(getDataForColumn(processModelStats, column));
        }
        return dataList;
    }

    /**
     * Each column maps directly to one getter, and the getter's value is returned as is, with no
     * formatting or unit conversion.
     */
    private static Object getDataForColumn(ProcessModelStats stats, ProcessModelColumn column) {
        switch (column) {
        case PUBLISHED_MODELS:
            return stats.getPublishedModels();
        case DRAFT_MODELS:
            return stats.getDraftModels();
        case VERSION_MODELS:
            return stats.getVersionModels();
        case MODEL_ATTACHMENTS:
            return stats.getModelAttachments();
        case MODEL_NOTES:
            return stats.getModelNotes();
        case NO_CLEANUP:
            return stats.getNoCleanup();
        case ARCHIVE_CLEANUP:
            return stats.getArchiveCleanup();
        case DELETE_CLEANUP:
            return stats.getDeleteCleanup();
        case DEFAULT_CLEANUP:
            return stats.getDefaultCleanup();
        case MAX_ARCHIVE_DELAY:
            return stats.getMaxArchiveDelay();
        case MAX_DELETE_DELAY:
            return stats.getMaxDeleteDelay();
        case DEADLINES:
            return stats.getDeadlines();
        case SWIM_LANES:
            return stats.getSwimLanes();
        case INITIATOR_ALERTS:
            return stats.getInitiatorAlerts();
        case MODEL_OWNER_ALERTS:
            return stats.getModelOwnerAlerts();
        case EXPRESSION_ALERTS:
            return stats.getExpressionAlerts();
        case USER_GROUP_ALERTS:
            return stats.getUserGroupAlerts();
        case NODES:
            return stats.getNodes();
        case MIN_NODES:
            return stats.getMinNodesPerModel();
        case MAX_NODES:
            return stats.getMaxNodesPerModel();
        case ATTENDED_NODES:
            return stats.getAttendedNodes();
        case MNI_NODES:
            return stats.getMniNodes();
        case PARALLEL_MNI_NODES:
            return stats.getParallelMniNodes();
        case REPEATING_NODES:
            return stats.getRepeatingNodes();
        case SCHEDULED_NODES:
            return stats.getScheduledNodes();
        case ESCALATING_NODES:
            return stats.getEscalatingNodes();
        case QUICK_TASKS:
            return stats.getQuickTasks();
        case NODE_ATTACHMENTS:
            return stats.getNodeAttachments();
        case NODE_NOTES:
            return stats.getNodeNotes();
        case MODEL_FORMS:
            return stats.getModelForms();
        case NODE_FORMS:
            return stats.getNodeForms();
        case DYNAMIC_FORMS:
            return stats.getDynamicForms();
        case JSP_FORMS:
            return stats.getJspForms();
        case INTERNAL_FORMS:
            return stats.getInternalForms();
        case MOBILE_FORMS:
            return stats.getMobileForms();
        case UNCHAINED_FLOWS:
            return stats.getUnchainedFlows();
        case CHAINED_FLOWS:
            return stats.getChainedFlows();
        // This is reached only by a constant that lacks a case, and the null then becomes that
        // column's value.
        default:
            return null;
        }
    }
}
