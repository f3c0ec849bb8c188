/*
 * Holds one row describing a design object that references an outdated data type, and turns that
 * row into CSV cells. The constructor reduces the Datatype to its qualified name and a joined list
 * of field names, so an instance keeps only strings and a flag, not the Datatype itself. The
 * private column enum fixes the order used both by the Layout header, after a leading Timestamp,
 * and by getDataMetricsAsList, so each cell lines up with its header.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.concurrent.Immutable;

@Immutable
class TypesOutdatedRefs {
    private final String dataTypeQName;
    private final String dataTypeFields;
    private final String designObjectType;
    private final String designObjectName;
    private final String designObjectUuid;
    private final String designObjectUrl;
    private final String location;
    private final boolean compatible;

    public TypesOutdatedRefs(Datatype outdatedType, String designObjectType, String designObjectName, String designObjectUuid,
            String designObjectUrl, String location, boolean compatible) {
        // Both Datatype-derived values are computed eagerly here; a null outdatedType throws a
        // NullPointerException at this line.
        this.dataTypeQName = outdatedType.getQualifiedName().toString();
        this.dataTypeFields = getFieldNames(outdatedType);
        this.designObjectType = designObjectType;
        this.designObjectName = designObjectName;
        this.designObjectUuid = designObjectUuid;
        this.designObjectUrl = designObjectUrl;
        this.location = location;
        this.compatible = compatible;
    }

    /**
     * Joins the instance property names in array order with "; ", so properties name and age
     * become "name; age".
     */
    private static String getFieldNames(Datatype dt) {
        List<NamedTypedValue> namedTypedValue = Arrays.asList(dt.getInstanceProperties());
        return namedTypedValue.stream()
                .map(i -> i.getName())
                .collect(Collectors.joining("; "));
    }

    public String getDataTypeQName() {
        return dataTypeQName;
    }

    public String getDataTypeFields() {
        return dataTypeFields;
    }

    public String getDesignObjectType() {
        return designObjectType;
    }

    public String getDesignObjectName() {
        return designObjectName;
    }

    public String getDesignObjectUuid() {
        return designObjectUuid;
    }

    public String getDesignObjectUrl() {
        return designObjectUrl;
    }

    public String getLocation() {
        return location;
    }

    public boolean isCompatible() {
        return compatible;
    }

    /**
     * Constant order is the CSV column order; the BREADCRUMBS constant carries the location value
     * under the Location header.
     */
    private enum TypesOutdatedRefsColumn {
        DATATYPE("Data Type"),
        DATA_TYPE_FIELDS("Data Type Fields"),
        DESIGN_OBJECT_TYPE("Design Object Type"),
        DESIGN_OBJECT_NAME("Name"),
        DESIGN_OBJECT_UUID("UUID"),
        DESIGN_OBJECT_URL("URL"),
        BREADCRUMBS("Location"),
        COMPATIBLE("Compatible");

        private String label;

        TypesOutdatedRefsColumn(String label) {
            this.label = label;
        }

        private String getColumnName() {
            return label;
        }
    }

    public static class Layout extends CsvLayout {

        public Layout() {

            List<String> columns = new ArrayList<String>();
            columns.add("Timestamp");

            for (TypesOutdatedRefsColumn column : TypesOutdatedRefsColumn.values()) {
                columns.add(column.getColumnName());
            }
            // Passes the list itself, whereas TypeMetrics joins its names into one comma-separated
            // string first.
            setColumnNamesList(columns);

            setAddTimestamp(true);
        }
    }

    /**
     * Yields the cells without a Timestamp, one per column constant in declaration order; the
     * compatible flag goes in as a boxed Boolean.
     */
    public List<Object> getDataMetricsAsList() {
        List<Object> dataList = new ArrayList<Object>();

        for (TypesOutdatedRefsColumn column : TypesOutdatedRefsColumn.values()) {
            dataList.add(getDataForColumn(column));
        }

        return dataList;
    }

    public Object getDataForColumn(TypesOutdatedRefsColumn column) {
        switch (column) {
        case DATATYPE:
            return getDataTypeQName();
        case DATA_TYPE_FIELDS:
            return getDataTypeFields();
        case DESIGN_OBJECT_TYPE:
            return getDesignObjectType();
        case DESIGN_OBJECT_NAME:
            return getDesignObjectName();
        case DESIGN_OBJECT_UUID:
            return getDesignObjectUuid();
        case DESIGN_OBJECT_URL:
            return getDesignObjectUrl();
        case BREADCRUMBS:
            return getLocation();
        case COMPATIBLE:
            return isCompatible();
        default:
            // Every constant has a case, so this throws only if a new constant is added without
            // one.
            throw new IllegalArgumentException("Undefined column: " + column);
        }
    }

}
