package com.torneno.core.data;

/**
 * Marker interface indicating that a {@link RecordMapKeyData} value can be used in a query
 * result selection list. These values should be entirely represented as strings and not contain any
 * delimiters that could be parsed downstream from a query.
 */
public interface QuerySelectableRecordProperty extends SelectableInQuery, RecordMapKeyData {

}
