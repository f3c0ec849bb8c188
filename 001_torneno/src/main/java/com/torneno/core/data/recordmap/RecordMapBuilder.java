package com.torneno.core.data.recordmap;

import java.util.Map;

/**
 * Builds a record map of one record type from its fields and relationships.
 *
 * @param <V> the form of the field values taken
 * @param <R> the form of the record map built
 */
public abstract class RecordMapBuilder<V, R> {

  /**
   * @return true if the key was not already present
   */
  public abstract boolean addFieldOrRelation(String key, V value);

  public abstract void addFieldsOrRelations(Map<String, ? extends V> fieldOrRelationKeysToValues);

  public abstract R build();
}
