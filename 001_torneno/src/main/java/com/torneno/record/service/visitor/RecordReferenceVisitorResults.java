/*
 * Holds what a record reference walk found: three insertion-ordered maps from base record type
 * UUID to a set of fields, relationships or search results, plus a flag for rv!record or pv! use.
 * The getters return the live maps, which callers fill with computeIfAbsent, and
 * mergeRecordReferenceResults folds another instance into this one.
 */
package com.torneno.record.service.visitor;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.data.RecordSearchResultData;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Aggregates the Results of RecordReferenceVisitor
 */
public class RecordReferenceVisitorResults {
  private final Map<String, Set<RecordRelationshipData>> recordRelationships = new LinkedHashMap<>();
  private final Map<String, Set<RecordFieldData>> recordFields = new LinkedHashMap<>();
  private final Map<String, Set<RecordSearchResultData>> recordSearchResults = new LinkedHashMap<>();
  private boolean rvRecordReferenced = false;

  /**
   * Adds every entry of toMerge into this object's sets, creating a set for any record type not
   * yet present, ORs the flag and returns this; toMerge itself is left unchanged.
   */
  public RecordReferenceVisitorResults mergeRecordReferenceResults(RecordReferenceVisitorResults toMerge) {
    toMerge.recordFields
        .forEach((recordUuid, recordFields) -> this.recordFields
            .computeIfAbsent(recordUuid, uuid -> new LinkedHashSet<>())
            .addAll(recordFields));
    toMerge.recordRelationships
        .forEach((recordUuid, recordRelationships) -> this.recordRelationships
            .computeIfAbsent(recordUuid, uuid -> new LinkedHashSet<>())
            .addAll(recordRelationships));
    toMerge.recordSearchResults
        .forEach((recordUuid, recordSearchResults) -> this.recordSearchResults
            .computeIfAbsent(recordUuid, uuid -> new LinkedHashSet<>())
            .addAll(recordSearchResults));
    rvRecordReferenced = rvRecordReferenced || toMerge.rvRecordReferenced;
    return this;
  }

  public Map<String, Set<RecordRelationshipData>> getRecordRelationships() {
    return recordRelationships;
  }

  public Map<String, Set<RecordFieldData>> getRecordFields() {
    return recordFields;
  }

  public Map<String, Set<RecordSearchResultData>> getRecordSearchResults() {
    return recordSearchResults;
  }

  public boolean isRvRecordReferenced() {
    return rvRecordReferenced;
  }

  public void setRvRecordReferenced(boolean visitedStatus) {
    rvRecordReferenced = visitedStatus;
  }

  /**
   * Only the three maps are checked, so a result whose sole finding is the rv!record flag still
   * counts as empty.
   */
  public boolean isEmpty() {
    return recordRelationships.isEmpty() && recordFields.isEmpty() && recordSearchResults.isEmpty();
  }
}
