/*
 * Builds one CSV row of action statistics for the monitoring logs. Layout writes the header, a
 * Timestamp column followed by the ActionColumn labels in declaration order. getStatsAsList reads
 * the same constants in the same order, so header and values line up. populateActionMetrics fills
 * in the starred and offline counts on an ApplicationActionStats. It walks every application's
 * actions, tallies them per process model UUID, and weights each tally by per-model results from
 * the extended process design service. The filled stats object is then handed to getStatsAsList.
 */
package com.torneno.common.monitoring;

import com.torneno.applications.ApplicationActionStats;
import com.torneno.common.logging.CsvLayout;
import com.torneno.process.ProcessUtils;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.services.ServiceContext;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.MobileConfiguration;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationAction;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class ActionMetrics {

    private ActionMetrics() {
    }

    /**
     * Declaration order is the output order for both the header and getStatsAsList, so a new
     * constant also needs a matching case in getDataForColumn.
     */
    public enum ActionColumn {
        TOTAL_ACTIONS("Total Actions"),
        OFFLINE_ACTIONS("Offline Actions"),
        STARRED_ACTIONS("Starred Actions"),
        TOTAL_APPLICATIONS_WITH_ACTIONS("Total Applications With Actions"),
        MAXIMUM_ACTIONS_PER_APPLICATION("Maximum Actions per Application");

        private String label;

        ActionColumn(final String label) {
            this.label = label;
        }
        public String getColumnName() {
            return label;
        }
    }

    /**
     * Produces a header such as "Timestamp,Total Actions,Offline Actions,..."; the leading
     * Timestamp column is paired with setAddTimestamp(true).
     */
    public static class Layout extends CsvLayout {
        public Layout() {
            List<String> columns = new ArrayList<String>();
            columns.add("Timestamp");
            for (ActionColumn column : ActionColumn.values()) {
                columns.add(column.getColumnName());
            }
            setColumnNames(StringUtils.join(columns, ","));
            setAddTimestamp(true);
        }
    }

    public static List<Object> getStatsAsList(ApplicationActionStats actionStats) {
        List<Object> dataList = new ArrayList<Object>();
        for (ActionColumn column : ActionColumn.values()) {
            dataList.add(getDataForColumn(actionStats, column));
        }
        return dataList;
    }

    /**
     * The default branch returns null and is reached only by a constant that has no case here.
     */
    private static Object getDataForColumn(ApplicationActionStats stats, ActionColumn column) {
        switch (column) {
            case TOTAL_ACTIONS:
                return stats.getTotalActionCount();
            case OFFLINE_ACTIONS:
                return stats.getOfflineActionCount();
            case STARRED_ACTIONS:
                return stats.getStarredActionCount();
            case TOTAL_APPLICATIONS_WITH_ACTIONS:
                return stats.getTotalApplicationsWithActions();
            case MAXIMUM_ACTIONS_PER_APPLICATION:
                return stats.getMaximumActionsPerApplication();
            default:
                return null;
        }
    }

    /**
     * Sets only the starred and offline counts on stats; the other columns are left as they were.
     * Applications come from the application service, and per-model data comes from the service
     * registered under "extended-process-design-service".
     */
    public static void populateActionMetrics(final ApplicationActionStats stats, ServiceContext sc) {

        ApplicationService as = ServiceLocator.getApplicationService(sc);
        ExtendedProcessDesignService epds = (ExtendedProcessDesignService)ServiceLocator.getService(sc, "extended-process-design-service");

        ResultPage r = as.getApplicationsPaging(0, -1, Application.COLUMN_NAME, Constants.SORT_ORDER_ASCENDING, false);
        Application[] apps = (Application[]) r.getResults();

        // Get a count of each process uuid
        HashMap<String, Integer> pmCounts = new HashMap<String, Integer>();
        // For example, two applications with actions on models A, A and B give {A=2, B=1}. Actions
        // that share a model collapse to one key, so the later service calls run once per model
        // rather than once per action.
        for (Application app : apps) {
            for (ApplicationAction action : app.getActions()) {
                String pmUuid = action.getProcessModelUuid();
                Integer count = (pmCounts.containsKey(pmUuid)) ? pmCounts.get(pmUuid) : Integer.valueOf(0);
                pmCounts.put(pmUuid, count + 1);
            }
        }

        // Find the available ids for each uuid
        List<String> pmUuidList = new ArrayList<String>(pmCounts.keySet());
        // The service calls below take ids rather than UUIDs, and their results are read by
        // position alongside pmUuids.
        List<Long> pmIdList = ProcessUtils.findAvailableProcessModelIds(pmUuidList, sc);

        // Convert the lists to arrays
        String[] pmUuids = pmUuidList.toArray(new String[pmUuidList.size()]);
        Long[] pmIds = pmIdList.toArray(new Long[pmIdList.size()]);

        // Determine which of the process models are starred, and how many actions that impacts
        int starredCount = 0;
        // Each model's action tally is multiplied by the favorited count returned at its position.
        // For example, a model used by 3 actions with a count of 2 adds 6.
        int[] processModelsFavoritedCounts = epds.getProcessModelFavoritedCounts(pmIds);
        for (int i = 0; i < pmUuids.length; i++) {
            starredCount += pmCounts.get(pmUuids[i]) * processModelsFavoritedCounts[i];
        }
        stats.setStarredActionCount(starredCount);


        // Determine how many offline actions exist
        int offlineCount = 0;
        MobileConfiguration config = ConfigurationFactory.getConfiguration(MobileConfiguration.class);
        // When mobile offline is disabled the service is not called and the offline count stays 0.
        if (config.isMobileOfflineEnabled()) {
            boolean[] areActionsOfflineEnabled = epds.checkActionsOfflineEnabled(pmIds);
            for (int i = 0; i < pmUuids.length; i++) {
                // A model flagged offline-enabled adds all of its actions; for example, {A=2, B=1}
                // with only B flagged gives 1.
                offlineCount += areActionsOfflineEnabled[i] ? pmCounts.get(pmUuids[i]) : 0;
            }
        }
        stats.setOfflineActionCount(offlineCount);
    }
}
