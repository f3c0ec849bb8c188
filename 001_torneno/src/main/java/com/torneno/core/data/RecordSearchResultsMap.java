package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Record map key for the record search results of a record type or relationship.
 */
public final class RecordSearchResultsMap implements RecordMapKeyData {
  // the uuid of the record type or relationship this map holds the record search results for
  private final String recordTypeUuid;

  /**
   * recordTypeUuid may be a record type uuid or a relationship uuid.
   */
  public RecordSearchResultsMap(String recordTypeUuid) {
    this.recordTypeUuid = recordTypeUuid;
  }

  @Override
  public Type getType() {
    return Type.LIST_OF_RECORD_SEARCH_RESULT;
  }

  @Override
  public String getStorageKey() {
    // Storage key, display key and uuid are the same constant for every instance. Instances differ
    // only by recordTypeUuid, which is what equals compares.
    return "searchResults";
  }

  @Override
  public String getDisplayKey() {
    return "searchResults";
  }

  @Override
  public List<String> getRelationshipPath() {
    // Always a one-element list holding recordTypeUuid. The returned list cannot be modified.
    return Collections.singletonList(recordTypeUuid);
  }

  @Override
  public String getUuid() {
    return "searchResults";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass()){
      return false;
    }
    RecordSearchResultsMap that = (RecordSearchResultsMap) o;
    return Objects.equals(recordTypeUuid, that.recordTypeUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(recordTypeUuid);
  }
}
