/*
 * Static helpers add relationship change markers to an updated record map for change tracking.
 * Each one takes the index being written or deleted, the record map before the change and the map
 * after it, and returns the updated map, with markers added or left as it was. Variant indexes are
 * unwrapped before their type is checked, except in markRelationshipChangedIfShouldTrack, which
 * passes the index on as given. The two methods that read
 * HiddenAttributes.isRecordMapRelatedRecordsTrackingEnabled do nothing while it is false.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.data.Variant;

import java.util.List;
import java.util.Optional;

final class StorageRecordMapChangeTrackingHelper {

  private StorageRecordMapChangeTrackingHelper() {}

  /**
   * Returns true for a relationship reference, or for a record field whose field data is non-null
   * and source-synced; any other index gives false.
   */
  static boolean isRecordSyncedOrRelationshipIndex(Object index){
    if (index instanceof Variant) {
      index = ((Variant) index).getValue();
    }
    if (index instanceof RecordRelationshipReference) {
      return true;
    }
    if (index instanceof RecordField) {
      RecordFieldData recordFieldData = ((RecordField) index).getRecordFieldData();
      return recordFieldData != null && recordFieldData.isRecordTypeSourceSynced();
    }
    return false;
  }

  /**
   * An empty result means there is no relationship data to track for this index, so callers go on
   * to the implicit-creation and related-record-id checks.
   */
  static Optional<RecordMap> markRelationshipChangedIfShouldTrack(Object index, RecordMap originalRecordMap, RecordMap updatedRecordMap){
    RecordRelationshipData recordRelationshipData = HiddenAttributes.getRecordRelationshipDataIfShouldTrackThisChange(index);
    return recordRelationshipData != null? Optional.of(HiddenAttributes.addChangedFieldsForRelationship(recordRelationshipData.getUuid(), originalRecordMap, updatedRecordMap)) : Optional.empty();
  }

  static RecordMap markOnlyImplicitlyCreatedRelationshipChanged(Object index, String updatedRelationshipUuid, RecordMap originalRecordMap, RecordMap updatedRecordMap){
    if(HiddenAttributes.isRecordMapRelatedRecordsTrackingEnabled() && isRecordSyncedOrRelationshipIndex(index)) {
      updatedRecordMap = HiddenAttributes.markRelationshipChangedIfImplicitlyCreated(originalRecordMap, updatedRecordMap, updatedRelationshipUuid);
    }
    return updatedRecordMap;
  }

  static RecordMap markRelationshipChangedIfIndexIsRelatedRecordIdField(Object index, RecordMap originalRecordMap, RecordMap updatedRecordMap){
    if(index instanceof Variant){
      index = ((Variant) index).getValue();
    }
    if(HiddenAttributes.isRecordMapRelatedRecordsTrackingEnabled() && index instanceof RecordField){
      RecordFieldData recordFieldData = ((RecordField) index).getRecordFieldData();
      if(recordFieldData != null && recordFieldData.isRecordId()){
        List<String> relationshipPath = recordFieldData.getRelationshipPath();
        // Only a path with exactly one element names a relationship; a null, empty or longer path
        // leaves the map unchanged.
        String relationshipUuid = relationshipPath != null && relationshipPath.size() == 1? relationshipPath.get(0) : null;
        if(relationshipUuid != null){
          updatedRecordMap = HiddenAttributes.addChangedFieldsForRelationship(relationshipUuid, originalRecordMap, updatedRecordMap);
        }
      }
    }
    return updatedRecordMap;
  }
}
