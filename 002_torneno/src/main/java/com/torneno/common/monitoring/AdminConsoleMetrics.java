/*
 * Turns admin-console configuration into usage rows of property key and count for a CSV log. An
 * instance holds the configurations passed to its constructor. getAdminConsoleStats walks every
 * property, keeps those whose accessor reports a non-default value, and appends a THEMES row from
 * the theme service. Each resulting AdminConsoleMetricStat becomes a CSV row through
 * getStatAsList, whose column order matches the Layout header.
 */
package com.torneno.common.monitoring;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.logging.CsvLayout;
import com.torneno.embedded.backend.EmbeddedSailThemeService;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;
import com.torneno.suite.cfg.adminconsole.administeredproperty.AdministeredProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;

public final class AdminConsoleMetrics {

    /**
     * Count recorded for a changed property whose value is not a Collection.
     */
    private static final int DEFAULT_NON_LIST_COUNT = 1;

    /**
     * Row key for the theme count; unlike property keys, it carries no namespace prefix.
     */
    private static final String THEME_PROPERTY_KEY = "THEMES";

    /**
     * Holds the list passed in; getAdminConsoleStats iterates it on every call.
     */
    private List<AdministeredConfiguration> administeredConfigurationList;

    public AdminConsoleMetrics(List<AdministeredConfiguration> list) {
        this.administeredConfigurationList = list;
    }

    public enum AdminConsoleMetricColumn {
        PROPERTY("Property"),
        COUNT("Count");

        private String label;

        AdminConsoleMetricColumn(final String label) {
            this.label = label;
        }

        public String getColumnName() {
            return label;
        }
    }

    public static class Layout extends CsvLayout {
        public Layout() {
            List<String> columns = Lists.newArrayList();
            columns.add("Timestamp");
            for (AdminConsoleMetricColumn column : AdminConsoleMetricColumn.values()) {
                columns.add(column.getColumnName());
            }
            setColumnNames(StringUtils.join(columns, ","));
            setAddTimestamp(true);
        }
    }

    /**
     * Builds a fresh list on each call; nothing is cached or reset. Properties still at their
     * default value produce no row.
     */
    public List<AdminConsoleMetricStat> getAdminConsoleStats() {
        List<AdminConsoleMetricStat> dataList = Lists.newArrayList();

        for(AdministeredConfiguration administeredConfiguration :  administeredConfigurationList) {
            for (AdministeredProperty property : administeredConfiguration) {
                if(!property.getAccessor().isDefaultValue()) {
                    int count = DEFAULT_NON_LIST_COUNT;
                    // A Collection value counts its elements, so a list of three entries gives 3,
                    // and an empty collection still yields a row with count 0.
                    if(property.getValue() instanceof Collection) {
                        count = ((Collection) property.getValue()).size();
                    }
                    dataList.add(new AdminConsoleMetricStat(getPropertyKeyWithNamespace(administeredConfiguration, property), count));
                }
            }
        }
        // The theme service is fetched from the application context on each call. A THEMES row is
        // added only when it reports at least one theme, and its long count is narrowed to int.
        EmbeddedSailThemeService themeService = ApplicationContextHolder.getBean(EmbeddedSailThemeService.class);
        final int themeServiceCount = (int) themeService.count();
        if (themeServiceCount > 0) {
            dataList.add(new AdminConsoleMetricStat(THEME_PROPERTY_KEY, themeServiceCount));
        }
        return dataList;
    }

    @VisibleForTesting
    public String getPropertyKeyWithNamespace(AdministeredConfiguration administeredConfiguration, AdministeredProperty property) {
        return StringUtils.join( new String[]{administeredConfiguration.getNamespace(), property.getKey() }, ".");
    }

    /**
     * Returns [propertyKey, count] in AdminConsoleMetricColumn order, matching the Layout header
     * after its Timestamp column.
     */
    public static List<Object> getStatAsList(AdminConsoleMetricStat metricStat) {
        List<Object> dataList = Lists.newArrayList();
        for (AdminConsoleMetricColumn column : AdminConsoleMetricColumn.values()) {
            dataList.add(getDataForColumn(metricStat, column));
        }
        return dataList;
    }

    private static Object getDataForColumn(AdminConsoleMetricStat stat, AdminConsoleMetricColumn column) {
        switch (column) {
            case PROPERTY:
                return stat.getPropertyKey();
            case COUNT:
                return stat.getCount();
            default:
                return null;
        }
    }

    /**
     * Immutable key and count pair. equals and hashCode both use both fields, so two stats with
     * the same key but different counts are unequal.
     */
    public static class AdminConsoleMetricStat {
        private final String propertyKey;
        private final int count;

        public AdminConsoleMetricStat(final String propertyKey, final int count) {
            this.propertyKey = propertyKey;
            this.count = count;
        }

        public String getPropertyKey() {
            return propertyKey;
        }

        public int getCount() {
            return count;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            final AdminConsoleMetricStat other = (AdminConsoleMetricStat) obj;
            return new EqualsBuilder().append(count, other.count).append(propertyKey, other.propertyKey).isEquals();
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(propertyKey, count);
        }

        @Override
        public String toString() {
            return "AdminConsoleMetricStat{" +
                    "key='" + propertyKey + '\'' +
                    ", count=" + count +
                    '}';
        }
    }
}
