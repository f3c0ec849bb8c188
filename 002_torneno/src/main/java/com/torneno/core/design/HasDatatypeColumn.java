package com.torneno.core.design;

import com.torneno.common.query.Column;
import com.torneno.common.query.Query;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

public interface HasDatatypeColumn {
    public final static String COLUMN_MAY_REFERENCE_DATATYPE_MESSAGE = "Column content may contain a reference to a datatype.";
    public final static String QUERY_NOT_PROJECTION_MESSAGE = "Only projection queries are supported when querying objects that might reference datatypes.";

    /**
     * A list of the columns in this object that are never expected to have DT UUID content.
     *
     * @return An immutable set whose contains method must return true if a column cannot have (or is not expected to have) DT UUID content.
     */
    ImmutableSet<String> getNonDatatypeColumns();

    /**
     * Whitelist check: a single column not listed as non-datatype rejects the whole list. An empty
     * list passes, and a null list or null set throws NullPointerException.
     */
    default void throwExceptionIfColumnsContainDT(List<String> columns) {
        Preconditions.checkNotNull(columns);
        ImmutableSet<String> nonDatatypeColumns = getNonDatatypeColumns();
        Preconditions.checkNotNull(nonDatatypeColumns);
        for (String column : columns) {
            if (!nonDatatypeColumns.contains(column))
                throw new IllegalArgumentException(COLUMN_MAY_REFERENCE_DATATYPE_MESSAGE);
        }
    }

    /**
     * Non-projection queries are rejected before any column is checked. Columns are compared by
     * field name.
     */
    default void throwExceptionIfQueryRefDTColumns(Query query) {
        if (!query.isProjection())
            throw new UnsupportedOperationException(QUERY_NOT_PROJECTION_MESSAGE);

        List<Column> columns = query.getProjection().getColumns();
        List<String> columnNames = Lists.newArrayListWithExpectedSize(columns.size());
        for (Column col : columns) {
            columnNames.add(col.getField());
        }
        throwExceptionIfColumnsContainDT(columnNames);
    }
}
