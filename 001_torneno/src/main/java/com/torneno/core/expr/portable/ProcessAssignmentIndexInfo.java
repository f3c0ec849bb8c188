package com.torneno.core.expr.portable;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.expr.Id;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Determines if there is a valid index in the assignment list and the starting one.
 * In case the index is invalid, the caller can terminate early.
 */
@SuppressFBWarnings({ "EI_EXPOSE_REP", "EI_EXPOSE_REP2" })
public class ProcessAssignmentIndexInfo {
  // Stays null unless the second index is an Integer or Integer[]; a non-null value alone makes
  // hasValidIndex true.
  private Integer[] numericalIndexArray;
  private RecordRelationshipReference relationshipReference;
  private RecordField recordField;
  private Id assignmentId;
  private Value.Assignment assignment;
  private boolean hasNumericalIndex = false;

  public ProcessAssignmentIndexInfo(Value<?> index) {
    // Any non-Assignment leaves every field null, so hasValidIndex returns false.
    if(index instanceof Value.Assignment) {
      assignment = (Value.Assignment) index;
    } else {
      // if it's not an Assignment we're done
      return;
    }

    // if the indices are null or empty there isn't a valid index so we're done
    Value<?>[] assignmentIndices = assignment.getIndices();
    if(assignmentIndices == null || assignmentIndices.length == 0) {
      return;
    }
    // assignmentId is set only when at least one index exists.
    assignmentId = assignment.getId();

    Object firstAssignmentValue = assignmentIndices[0].getValue();

    // if there's only an index, that's the value to set
    if(assignmentIndices.length == 1) {
      // A single index records only a relationship or field. A lone numeric index leaves
      // hasValidIndex false.
      setFieldOrRelationship(firstAssignmentValue);
    } else if (assignmentIndices.length > 1) {
      // with more than one index, the second one is the location of the value
      Object lastAssignmentValue = assignmentIndices[1].getValue();

      // Only indices 0 and 1 are read; any later index is ignored. At most one of these two calls
      // acts, because the second index cannot be both numeric and a relationship or field.
      processNumericalStoreAtIndex(firstAssignmentValue, lastAssignmentValue);
      processNonNumericalStoredAtIndex(firstAssignmentValue, lastAssignmentValue);
    }
  }

  /**
   * Set the field, or relationship, based on the type of the passed in value
   */
  private void setFieldOrRelationship(Object value) {
    // Values of any other type leave both fields unchanged.
    if (value instanceof RecordRelationshipReference) {
      relationshipReference = (RecordRelationshipReference) value;
    } else if (value instanceof RecordField) {
      recordField = (RecordField) value;
    }
  }

  /**
   * Can be a single index, e.g., local!list[1] = value, or multiple ones, e.g., local!list={{Parent={Child=a}}}, local!list[1, "Parent", 2] = 1
   */
  private void processNumericalStoreAtIndex(Object firstAssignmentValue, Object lastAssignmentValue) {
    if (lastAssignmentValue instanceof Integer) {
      // A single Integer is wrapped so that getNumericalIndexArray always returns an array.
      numericalIndexArray = new Integer[] {(Integer) lastAssignmentValue};
      setFieldOrRelationship(firstAssignmentValue);
      hasNumericalIndex = true;
    } else if (lastAssignmentValue instanceof Integer[]) {
      // This may have more than one index, if local!list[1, "Parent", 2] is being set
      numericalIndexArray =  (Integer[]) lastAssignmentValue;
      setFieldOrRelationship(firstAssignmentValue);
      hasNumericalIndex = true;
    }
  }

  /**
   * Can also be two indices, but the last one isn't numerical.
   * If the last is a relationship, call makeStoreAsRelationshipReference
   * If the last is a field, call makeStoreAsRecordField.
   */
  private void processNonNumericalStoredAtIndex(Object firstAssignmentValue, Object lastAssignmentValue) {
    if (lastAssignmentValue instanceof RecordRelationshipReference) {
      makeStoreAsRelationshipReference(firstAssignmentValue, lastAssignmentValue);
    }
    else if (lastAssignmentValue instanceof RecordField) {
      makeStoreAsRecordField(firstAssignmentValue, lastAssignmentValue);
    }
  }

  /**
   * If storing into a relationship, a new relationship has to be created by
   * combining the (relationship path -> name) arrays
   */
  private void makeStoreAsRelationshipReference(Object firstAssignmentValue, Object lastAssignmentValue) {
    // Only a relationship in the first index can be extended; otherwise this branch records
    // nothing.
    if(!(firstAssignmentValue instanceof RecordRelationshipReference)) {
      return;
    }

    RecordRelationshipReference firstIndexRelationshipReference = (RecordRelationshipReference) firstAssignmentValue;
    RecordRelationshipReference secondIndexRelationshipReference = (RecordRelationshipReference) lastAssignmentValue;

    // Combine the relationship paths here
    List<String> relationshipPath = new ArrayList<>();
    // First add in any previous relationship to this one
    if(firstIndexRelationshipReference.getRelationshipPath() != null) {
      relationshipPath.addAll(firstIndexRelationshipReference.getRelationshipPath());
    }
    // Second, add in this relationship uuid, e.g., storing local!foo[1, My Relationship, My Field] = value
    relationshipPath.add(firstIndexRelationshipReference.getUuid());
    // Third, add in the previous relationship of the recordRelationshipReference which the field will be stored at, e.g. local!foo[#"bar", Another Relationship, My Relationship, My Field]
    if(secondIndexRelationshipReference.getRelationshipPath() != null) {
      relationshipPath.addAll(secondIndexRelationshipReference.getRelationshipPath());
    }

    // Example: first index R1 with path [A] and second index R2 with path [B] give path [A, R1
    // uuid, B]. The result uses the second index's relationship data uuid on the first index's
    // record type.
    relationshipReference = new RecordRelationshipReference(secondIndexRelationshipReference.getRecordRelationshipData().getUuid(),
        firstIndexRelationshipReference.getRecordTypeUuid(),
        secondIndexRelationshipReference.getRecordRelationshipDataSupplier(),
        relationshipPath);
  }

  /**
   * Add value into RecordField, need to create a new one
   */
  private void makeStoreAsRecordField(Object firstAssignmentValue, Object lastAssignmentValue) {
    if(!(firstAssignmentValue instanceof RecordRelationshipReference)) {
      return;
    }

    // The first index is also kept as relationshipReference, so both getters return non-null
    // afterwards.
    relationshipReference = (RecordRelationshipReference) firstAssignmentValue;
    // This local shadows the field of the same name, so the assignment below needs this.
    RecordField recordField = (RecordField)lastAssignmentValue;

    // Combine the relationship paths here. The recordTypeUuid should remain the same
    List<String> relationshipPath = new ArrayList<>();
    // Add indexed relationship reference
    if(relationshipReference.getRelationshipPath() != null) {
      relationshipPath.addAll(relationshipReference.getRelationshipPath());
    }
    // Add field relationship reference
    relationshipPath.add(relationshipReference.getUuid());
    // Add indexed field relationship path
    if(recordField.getRelationshipPath() != null) {
      relationshipPath.addAll(recordField.getRelationshipPath());
    }
    // Example: relationship R with path [A] and field F with path [B] give field F with path [A, R
    // uuid, B] on R's record type.
    this.recordField = new RecordField(recordField.getUuid(), relationshipReference.getRecordTypeUuid(), recordField.getRecordFieldDataSupplier(), relationshipPath);
  }

  public boolean hasValidIndex() {
    // assignmentId alone does not make an index valid.
    return numericalIndexArray != null || relationshipReference != null || recordField != null;
  }

  public RecordRelationshipReference getRelationshipReference() {
    return relationshipReference;
  }

  public RecordField getRecordField() {
    return recordField;
  }

  public Integer[] getNumericalIndexArray() {
    // Returns a copy so callers cannot change the stored array.
    return numericalIndexArray == null ? null : Arrays.copyOf(numericalIndexArray, numericalIndexArray.length);
  }

  public Id getAssignmentId() {
    return assignmentId;
  }

  public Value.Assignment getAssignment() {
    return assignment;
  }

  public boolean hasNumericalIndex() {
    return hasNumericalIndex;
  }

}
