/*
 * Turns an assignment into a record-typed process variable into extra change-tracking assignments
 * that mark the touched field or relationship on the affected record maps. performChangeTracking
 * is the entry point. It checks that the assignment targets a bound record proxy variable, builds
 * assignments for the field or relationship and for the relationship legs crossed to reach it, and
 * appends them to the caller's result and exception lists. Each marking assignment starts from the
 * original indices, with record map indices expanded by expandRecordProxyIndices. It trims them
 * back to the owning record map and appends a fixed four-index suffix keyed by the field or
 * relationship uuid. Assigned values come from the variable's current bound value, selected
 * through those indices, and unreachable positions get CHANGE_SENTINEL_VALUE.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.Data;
import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.IndexOfRecordMap;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex.Token;
import com.torneno.core.expr.portable.Value.Assignment;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and no state of its own; every method reads the variable's current
 * value from the script context's bindings.
 */
public final class ProcessChangeTrackingHelper {

  /**
   * Used only at debug level, to record a proxy expansion, selection or type lookup that failed
   * and was then swallowed or rethrown.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ProcessChangeTrackingHelper.class);

  /**
   * Private so the class cannot be instantiated; every member is static.
   */
  private ProcessChangeTrackingHelper() {
  }

  /**
   * Expands Proxy Indices to say a value like Employee[@uuid = "b"] to their resolved values so
   * that the values can be used to set role map values since you cannot traverse to Employee[@uuid]
   * using Index Expressions in AppianScriptEngine.
   *
   * @param value
   * @param context
   * @return An expanded {@link Assignment} if a part of one of the indices were an
   *         Index of a {@link com.torneno.core.data.RecordProxy}, otherwise just return the
   *         {@link Value} passed in
   */
  public static Value expandRecordProxyIndices(Value value, AppianScriptContext context)
      throws InsufficientPrivilegesException {
    // Anything other than an Assignment has no indices to expand, so it is returned unchanged.
    if (!(value instanceof Assignment)) {
      return value;
    }
    final Assignment assignment = (Assignment) value;
    return expandRecordProxyIndices(assignment, context);
  }

  /**
   * Builds a new Assignment in which each record map index is replaced by the kIndices it stands
   * for, and other indices stay in place. For example, indices [relationshipRef, 2] become
   * [kIndices of relationshipRef..., 2]. The assigned value is recast only when the record map
   * index is the last index, since the value is then assigned to that field or relationship
   * itself.
   */
  public static Value expandRecordProxyIndices(Assignment assignment, AppianScriptContext context)
      throws InsufficientPrivilegesException {
    Value[] originalIndices = assignment.getIndices();
    // With no indices there is nothing to expand, and the same assignment object is returned
    // rather than a copy.
    if (originalIndices == null) {
      return assignment;
    }
    // Can grow longer than the original indices when one record map index expands to several
    // kIndices.
    final ArrayList<Value> expandedIndices = new ArrayList<>();
    // Starts as the assignment's value under its declared type, and stays that way unless the
    // final index is a record map index.
    Value assignValue = assignment.getType().valueOf(assignment.getValue());
    for (int i = 0; i < originalIndices.length; i++) {
      Value originalIndex = originalIndices[i];
      // Only indices whose value is a record map index are expanded; all others are copied through
      // as they are.
      if (originalIndex.getValue() instanceof IndexOfRecordMap) {
        IndexOfRecordMap indexOfRecordMap = (IndexOfRecordMap) originalIndex.getValue();
        List<Value> kIndices = indexOfRecordMap.getKIndices();
        expandedIndices.addAll(kIndices);
        // The cast sees only the kIndices of this final index, so projections in earlier indices
        // do not change the target type.
        if (i == originalIndices.length - 1) {
          assignValue = castRecordAssignment(assignValue, indexOfRecordMap, kIndices, context, assignment.getId());
        }
      } else {
        expandedIndices.add(originalIndex);
      }
    }

    // Annotations, id and operator are carried over, so the result differs from the input only in
    // its indices and possibly in its value's type.
    return new Assignment(assignValue, assignment.getAnnotations(), assignment.getId(),
        assignment.getOperator(), expandedIndices.toArray(new Value[0]));
  }

  /**
   * Generates change tracking assignments and adds them, together with a null exception for each,
   * to the given lists. If change tracking is not applicable for the given assignment, nothing is
   * added and 0 is returned.
   *
   * @param value
   * @param appianScriptContext
   * @param results
   * @param exceptions
   * @return The memory weight of the assignments added to the accumulating lists
   */
  public static int performChangeTracking(
      Value value,
      AppianScriptContext appianScriptContext,
      List<Value> results,
      List<String> exceptions) {
    // Stays 0 unless assignments are appended, so a 0 return tells the caller that nothing was
    // added.
    int totalMemoryWeight = 0;
    if (!(value instanceof Assignment)) {
      return totalMemoryWeight;
    }
    final Assignment assignment = (Assignment) value;
    // Parses the assignment's indices once; its field, relationship reference and numerical
    // indices drive every later step.
    ProcessAssignmentIndexInfo processAssignmentIndexInfo = new ProcessAssignmentIndexInfo(assignment);

    // All three must hold: a usable index, the related-records tracking flag, and a bound variable
    // whose type is a record proxy datatype. The binding lookup comes last, so it runs only after
    // the cheaper checks pass.
    if (processAssignmentIndexInfo.hasValidIndex()
        && HiddenAttributes.isRecordMapRelatedRecordsTrackingEnabled()
        && isAssignmentIdOfRecordType(assignment, appianScriptContext)) {
      // A field reference takes precedence over a relationship reference. If the info holds
      // neither, nothing is added and 0 is returned.
      if (processAssignmentIndexInfo.getRecordField() != null) {
        List<Assignment> fieldAndImplicitRelationshipAssignments = createAssignmentsForMarkingRecordMapFieldAsChanged(appianScriptContext,
            processAssignmentIndexInfo);
        totalMemoryWeight += addChangeTrackingAssignments(fieldAndImplicitRelationshipAssignments, results, exceptions);
      } else if (processAssignmentIndexInfo.getRelationshipReference() != null) {
        List<Assignment> explicitAndImplicitRelationshipAssignments = createAssignmentsForMarkingRecordMapRelationshipAsChanged(appianScriptContext,
            processAssignmentIndexInfo);
        totalMemoryWeight += addChangeTrackingAssignments(explicitAndImplicitRelationshipAssignments, results, exceptions);
      }
      return totalMemoryWeight;
    }
    return totalMemoryWeight;
  }

  /**
   * Appends a null to exceptions for every assignment added to the result list, so both lists grow
   * by the same count. It also sums each assignment's memory weight for the caller.
   */
  private static int addChangeTrackingAssignments(List<Assignment> assignments,
      List<Value> indices,
      List<String> exceptions) {
    int totalMemoryWeight = 0;
    for (Assignment assignment : assignments) {
      indices.add(assignment);
      exceptions.add(null);
      totalMemoryWeight += assignment.getMemoryWeight();
    }
    return totalMemoryWeight;
  }

  /**
   * Generates a set of assignments to mark specific fields in a record map as changed. Given
   * a.b.c[1].someUuid="Hello World!", this function will generate variable bindings to mark
   * a.b.c[1].someUuid as changed and mark all implicitly referenced fields through multi-hop
   * relationship traversals.
   *
   * If multiple entries in the process variable path are of type list, the assignment will be
   * wrapped in a Variant.
   *
   * @param appianScriptContext The binding context
   * @param processAssignmentIndexInfo assignment data
   * @return a list of assignments that represent the sum of all changed fields and relationships
   * on the record instance. An empty list will be returned if the base record type is not an
   * RTDS record.
   */
  public static List<Assignment> createAssignmentsForMarkingRecordMapFieldAsChanged(
      AppianScriptContext appianScriptContext, ProcessAssignmentIndexInfo processAssignmentIndexInfo) {

    // Three groups are added in order. The first is the field itself. The second is each
    // relationship leg on the field's relationship path. The third applies to an id field reached
    // over such a path and is the last relationship of that path. Any group may be empty.
    List<Assignment> assignments = new ArrayList<>();
    assignments.addAll(createAssignmentsForMarkingRecordMapFieldAsChanged(
        processAssignmentIndexInfo,
        appianScriptContext));
    assignments.addAll(createAssignmentsForMarkingImplicitlyCreatedRelationshipsFromFieldsAsChanged(
        appianScriptContext,
        processAssignmentIndexInfo));
    assignments.addAll(createAssignmentsForMarkingRelationshipsFromRelatedIdFieldChanged(
        appianScriptContext,
        processAssignmentIndexInfo));

    return assignments;
  }

  /**
   * Generates a set of assignments to mark relationships in a record map as changed. Given
   * a.b.c[1].OneToMany="Hello World!", this function will generate variable bindings to mark
   * a.b.c[1].OneToMany as changed and mark all implicitly referenced fields and relationships
   * through multi-hop relationship traversals for each selected relationship.
   *
   * Some variable bindings generated by this method are variant-wrapped in order to support having
   * an arbitrary number of n-to-many traversals in the path.
   *
   * @param appianScriptContext The binding context
   * @param processAssignmentIndexInfo assignment data
   * @return a list of assignments that represent the sum of all changed fields and relationships
   * on the record instance. An empty list will be returned if the base record type is not an RTDS
   * record.
   */
  public static List<Assignment> createAssignmentsForMarkingRecordMapRelationshipAsChanged(
      AppianScriptContext appianScriptContext, ProcessAssignmentIndexInfo processAssignmentIndexInfo) {

    List<Assignment> assignments = new ArrayList<>();
    // The relationship named in the assignment is passed with false, so it is marked unless it is
    // already changed. The legs before it on its path follow as potential implicit relationships.
    assignments.addAll(createAssignmentsForMarkingRecordMapRelationshipAsChanged(
        appianScriptContext,
        processAssignmentIndexInfo,
        processAssignmentIndexInfo.getRelationshipReference(),
        false));
    assignments.addAll(createAssignmentsForMarkingImplicitlyCreatedRelationshipsFromRelationshipsAsChanged(
        appianScriptContext,
        processAssignmentIndexInfo));

    return assignments;
  }

  private static List<Assignment> createAssignmentsForMarkingRecordMapFieldAsChanged(
      ProcessAssignmentIndexInfo processAssignmentIndexInfo,
      AppianScriptContext appianScriptContext) {

    // Missing field data, or a record type that is not source synced, yields no assignments at
    // all.
    RecordFieldData recordFieldData = processAssignmentIndexInfo.getRecordField().getRecordFieldData();

    if (recordFieldData == null || !recordFieldData.isRecordTypeSourceSynced()){
      return Collections.emptyList();
    }

    // Built before the values, so the marking indices reflect the expanded original indices
    // whether or not any values are found.
    List<Value> kIndicesForMarkingChangedField = createKIndicesForMarkingChangedField(
        appianScriptContext,
        processAssignmentIndexInfo,
        recordFieldData);

    List<Value> assignValues = getAssignValues(processAssignmentIndexInfo, appianScriptContext);

    // Non-id fields get one sentinel per numerical index, or a single sentinel without them. An id
    // field comes back empty when every selection threw something other than
    // ArrayIndexOutOfBoundsException.
    if (assignValues.size() == 0) {
      // If multiple values are selected and traversal through the multiple values fails, don't
      // record a change to the parent field.
      return Collections.emptyList();
    }

    return createAssignmentsFromAssignValuesAndKIndices(
        processAssignmentIndexInfo,
        assignValues,
        kIndicesForMarkingChangedField);
  }

  /**
   * Applies only to an id field whose field data has a non-empty relationship path. The change is
   * then also recorded on the last relationship of the field's path. Passing false treats that
   * relationship as explicit, so needsMarking does not require new n-to-many entries.
   */
  private static List<Assignment> createAssignmentsForMarkingRelationshipsFromRelatedIdFieldChanged(
      AppianScriptContext appianScriptContext, ProcessAssignmentIndexInfo processAssignmentIndexInfo) {

    RecordField recordField = processAssignmentIndexInfo.getRecordField();
    RecordFieldData recordFieldData = recordField.getRecordFieldData();
    if (recordFieldData == null || !recordFieldData.isRecordId() || recordFieldData.getRelationshipPath() == null || recordFieldData.getRelationshipPath().isEmpty()) {
      return Arrays.asList();
    }

    List<RecordRelationshipReference> relationshipReferences = getRecordRelationshipReferencesForEachSegmentFromField(appianScriptContext,
        recordField);

    return createAssignmentsForMarkingRecordMapRelationshipAsChanged(
        appianScriptContext,
        processAssignmentIndexInfo,
        relationshipReferences.get(relationshipReferences.size() - 1),
        false);
  }

  /**
   * Builds the indices for the field's marking assignment. Take expanded indices [a, b, f, N],
   * where N is the numerical index. Removing N and f, appending the four marking indices keyed by
   * the field uuid, and re-adding N as a list of integers gives [a, b, suffix..., N].
   */
  private static List<Value> createKIndicesForMarkingChangedField(AppianScriptContext appianScriptContext,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo, RecordFieldData recordFieldData) {

    Assignment assignmentWithExpandedRecordProxyIndices = getAssignmentWithExpandedRecordProxyIndices(appianScriptContext,
        processAssignmentIndexInfo);

    List<Value> kIndicesForMarkingChangedField = new ArrayList<>(Arrays.asList(assignmentWithExpandedRecordProxyIndices
        .getIndices()));

    kIndicesForMarkingChangedField.remove(kIndicesForMarkingChangedField.size() - 1);

    // With a numerical index, the element removed above was that index, so one more removal drops
    // the field index before it.
    if (processAssignmentIndexInfo.hasNumericalIndex()) {
      kIndicesForMarkingChangedField.remove(kIndicesForMarkingChangedField.size() - 1);
    }

    // Append the indices that mark the field as changed on its record map.
    addKIndicesForMarkingChangedFieldOrRelationship(
        kIndicesForMarkingChangedField,
        recordFieldData.getUuid());

    // createAssignmentsFromAssignValuesAndKIndices later overwrites this last slot with a single
    // INTEGER for each assignment it builds.
    if (processAssignmentIndexInfo.hasNumericalIndex()) {
      // The numerical indices are re-added after the marking indices, wrapped in a LIST_OF_INTEGER.
      kIndicesForMarkingChangedField.add(Type.LIST_OF_INTEGER.valueOf(processAssignmentIndexInfo.getNumericalIndexArray()));
    }

    return kIndicesForMarkingChangedField;
  }

  /**
   * Wraps the checked privileges exception in an unchecked runtime exception, because the
   * change-tracking methods declare no checked exceptions. The assignment text is logged at debug
   * first. The cast holds because the Assignment overload returns either its input or a new
   * Assignment.
   */
  private static Assignment getAssignmentWithExpandedRecordProxyIndices(AppianScriptContext appianScriptContext,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo) {
    try {
      return (Assignment) expandRecordProxyIndices(
          processAssignmentIndexInfo.getAssignment(),
          appianScriptContext);
    } catch (InsufficientPrivilegesException e) {
      if(LOG.isDebugEnabled()) {
         LOG.debug("Failed to expand proxy indices when performing change tracking for assignment: "
             + processAssignmentIndexInfo.getAssignment().toString());
      }
      throw new AppianRuntimeException(e);
    }
  }

  /**
   * Generates a list of values to assign for marking the changed field. Fields that are not record
   * ids are assigned CHANGE_SENTINEL_VALUE. For record id fields, the selected RecordMaps are read:
   * the value will be the changedKeyToValue value mapped to the field uuid key if present,
   * otherwise the related record's IdentifierValue. This may become a Variant list of values if
   * there are many related records. If the underlying data is not a RecordMap,
   * CHANGE_SENTINEL_VALUE will be assigned.
   *
   * @param processAssignmentIndexInfo assignment data
   * @param appianScriptContext The binding context
   * @return A list of Values to assign to the changed field from the selected RecordMaps
   */
  private static List<Value> getAssignValues(ProcessAssignmentIndexInfo processAssignmentIndexInfo,
      AppianScriptContext appianScriptContext) {
    List<Value> valuesToAssign = new ArrayList<>();
    RecordFieldData recordFieldData = processAssignmentIndexInfo.getRecordField().getRecordFieldData();
    // Non-id fields need nothing from the record maps. For example, numerical indices [2, 5] give
    // two sentinels, and no numerical index gives one.
    if (!recordFieldData.isRecordId()) {
      if (processAssignmentIndexInfo.hasNumericalIndex()) {
        for (int i = 0; i < processAssignmentIndexInfo.getNumericalIndexArray().length; i++) {
          valuesToAssign.add(HiddenAttributes.CHANGE_SENTINEL_VALUE);
        }
      } else {
        valuesToAssign.add(HiddenAttributes.CHANGE_SENTINEL_VALUE);
      }

      return valuesToAssign;
    }

    // When there is a numerical index, this array ends with the numerical index list. The loop
    // below overwrites that slot with one integer at a time, so each selection reaches a single
    // record map.
    Value[] indicesToCurrentRecordMap = generateIndicesToCurrentRecordMap(
        appianScriptContext,
        processAssignmentIndexInfo);
    String processVarName = processAssignmentIndexInfo.getAssignmentId().getName();
    // Indices are selected from this current binding of the variable, looked up by its name.
    Value currentProcessVarValue = appianScriptContext.getBindings().get(processVarName);
    if (processAssignmentIndexInfo.hasNumericalIndex()) {
      for (Integer i : processAssignmentIndexInfo.getNumericalIndexArray()) {
        indicesToCurrentRecordMap[indicesToCurrentRecordMap.length - 1] = Type.INTEGER.valueOf(i);
        addFieldAssignValues(
            appianScriptContext,
            processAssignmentIndexInfo,
            currentProcessVarValue,
            indicesToCurrentRecordMap,
            valuesToAssign);
      }
    } else {
      addFieldAssignValues(
          appianScriptContext,
          processAssignmentIndexInfo,
          currentProcessVarValue,
          indicesToCurrentRecordMap,
          valuesToAssign);
    }
    return valuesToAssign;
  }

  /*
  Generates a set of indices to get to the record map that the current field exists on.
   */
  private static Value[] generateIndicesToCurrentRecordMap(AppianScriptContext appianScriptContext, ProcessAssignmentIndexInfo processAssignmentIndexInfo) {
    List<Value> indicesToFieldDirectParentRecordMaps = new ArrayList<>();

    RecordField recordField = processAssignmentIndexInfo.getRecordField();
    List<String> relationshipPath = recordField.getRelationshipPath();
    // For a field reached over relationships, the first index is a reference to the last
    // relationship of the path, carrying the earlier relationships as its own path. Path [r1, r2]
    // gives r2 with path [r1]; path [r1] gives r1 with a null path.
    boolean isRelatedFieldReference = relationshipPath != null && !relationshipPath.isEmpty();

    if (isRelatedFieldReference) {
        String relationshipUuid = relationshipPath.get(relationshipPath.size() - 1);
        List<String> remainingRelationshipPath = relationshipPath.subList(0, relationshipPath.size() -1);
        RecordRelationshipReference referenceToRelationship = new RecordRelationshipReference(
            relationshipUuid,
            recordField.getRecordTypeUuid(),
            null,
            remainingRelationshipPath.isEmpty() ? null : remainingRelationshipPath,
            appianScriptContext);
      indicesToFieldDirectParentRecordMaps.add(Type.RECORD_RELATIONSHIP.valueOf(referenceToRelationship));
    }

    // The numerical indices go last so that getAssignValues can replace that slot once per index.
    if (processAssignmentIndexInfo.hasNumericalIndex()) {
      indicesToFieldDirectParentRecordMaps.add(Type.LIST_OF_INTEGER.valueOf(processAssignmentIndexInfo.getNumericalIndexArray()));
    }

    return indicesToFieldDirectParentRecordMaps.toArray(new Value[0]);
  }

  /**
   * Selects from the variable and appends the value or values for the selected record map or maps.
   * A position past the end of a list adds one sentinel. Any other failure is logged at debug and
   * adds nothing for that index.
   */
  private static void addFieldAssignValues(
      AppianScriptContext appianScriptContext,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo,
      Value currentProcessVarValue,
      Value[] indicesToCurrentRecordMap,
      List<Value> valuesToAssign) {
    Value currentRecordMapValue;
    try {
       currentRecordMapValue = currentProcessVarValue.select(
          indicesToCurrentRecordMap, appianScriptContext);
    } catch (ArrayIndexOutOfBoundsException e) {
      valuesToAssign.add(HiddenAttributes.CHANGE_SENTINEL_VALUE);
      return;
    } catch (Exception e) {
      if(LOG.isDebugEnabled()) {
        LOG.debug("Failed to index when performing change tracking for assignment: "
            + processAssignmentIndexInfo.getAssignment().toString());
      }
      return;
    }
    valuesToAssign.addAll(generateFieldAssignValues(
        currentRecordMapValue,
        processAssignmentIndexInfo.getRecordField().getRecordFieldData()));
  }

  /**
   * Returns exactly one value. A single record map gives its field value. An array gives a list of
   * variants with one entry per map, so three maps give a three-entry list. Anything else gives
   * the sentinel.
   */
  private static List<Value> generateFieldAssignValues(Value currentRecordMapValue, RecordFieldData recordFieldData) {
    List<Value> valuesToAssign = new ArrayList<>();
    Object currentRecordMapValueAsObject = currentRecordMapValue.getValue();
    String recordFieldUuid = recordFieldData.getUuid();

    if (currentRecordMapValueAsObject instanceof RecordMap) {
      valuesToAssign.add(getFieldAssignValue(
          (RecordMap) currentRecordMapValueAsObject,
          recordFieldUuid));
    } else if (currentRecordMapValueAsObject instanceof RecordMap[]) {
      RecordMap[] recordMaps = (RecordMap[]) currentRecordMapValueAsObject;
      Variant[] recordIdentifierValues = new Variant[recordMaps.length];
      for (int i = 0; i < recordMaps.length; i++) {
        RecordMap recordMap = recordMaps[i];
        recordIdentifierValues[i] = new Variant(getFieldAssignValue(recordMap, recordFieldUuid));
      }

      valuesToAssign.add(Type.LIST_OF_VARIANT.valueOf(recordIdentifierValues));
    } else {
      valuesToAssign.add(HiddenAttributes.CHANGE_SENTINEL_VALUE);
    }
    return valuesToAssign;
  }

  /**
   * A value already recorded under the field uuid in the map's changed entries takes priority, so
   * an earlier change is kept; otherwise the record's identifier value is used.
   */
  private static Value getFieldAssignValue(RecordMap recordMap, String recordFieldUuid) {
    if (recordMap == null) {
      // No record map at this position; mark it with the sentinel value.
      return HiddenAttributes.CHANGE_SENTINEL_VALUE;
    }

    Map<String, Value> changedFieldsMap = recordMap.getChangedKeyToValue();

    Set<String> existingChangedUuids =  changedFieldsMap.keySet();
    if (existingChangedUuids.contains(recordFieldUuid)) {
      return changedFieldsMap.get(recordFieldUuid);
    } else {
      return recordMap.getIdentifierValue();
    }
  }

  /**
   * With numerical indices, the i-th value is assigned with the last index set to the i-th
   * numerical index. Values [v1, v2] with numerical [3, 7] give v1 at [..., 3] and v2 at [..., 7].
   * The list is updated in place, but toArray copies it, so arrays already passed are unaffected.
   * Without numerical indices only the first value is used.
   */
  private static List<Assignment> createAssignmentsFromAssignValuesAndKIndices(
      ProcessAssignmentIndexInfo processAssignmentIndexInfo,
      List<Value> assignValues,
      List<Value> kIndicesForMarkingChangedField) {

    List<Assignment> assignmentValues = new ArrayList<>();
    if (processAssignmentIndexInfo.hasNumericalIndex()) {
      for (int i = 0; i < assignValues.size(); i++) {
        kIndicesForMarkingChangedField.set(
            kIndicesForMarkingChangedField.size() - 1,
            Type.INTEGER.valueOf(processAssignmentIndexInfo.getNumericalIndexArray()[i]));
        assignmentValues.add(
              assignValues.get(i).assign(
                    processAssignmentIndexInfo.getAssignmentId(),
                    Token.ASSIGN,
                    kIndicesForMarkingChangedField.toArray(new Value[0])));
      }
    } else {
      assignmentValues.add(
          assignValues.get(0).assign(
                processAssignmentIndexInfo.getAssignmentId(),
                Token.ASSIGN,
                kIndicesForMarkingChangedField.toArray(new Value[0])));
    }

    return assignmentValues;
  }

  /**
   * Marks each relationship leg on the field's path as a potential implicit relationship. A field
   * with no relationship path gives no assignments.
   */
  private static List<Assignment> createAssignmentsForMarkingImplicitlyCreatedRelationshipsFromFieldsAsChanged(
      AppianScriptContext appianScriptContext,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo) {
    List<RecordRelationshipReference> implicitRelationships = getRecordRelationshipReferencesForEachSegmentFromField(
        appianScriptContext,
        processAssignmentIndexInfo.getRecordField());

    return createAssignmentsForMarkingImplicitlyCreatedRelationshipsAsChanged(
        appianScriptContext, processAssignmentIndexInfo, implicitRelationships);
  }

  /**
   * Produces one reference per leg, each holding the legs before it as its path. Path [r1, r2, r3]
   * gives r1 with a null path, r2 with [r1] and r3 with [r1, r2]. The relationship data supplier
   * is passed as null here.
   */
  private static List<RecordRelationshipReference> getRecordRelationshipReferencesForEachSegmentFromField(
      AppianScriptContext appianScriptContext, RecordField recordField) {
    List<RecordRelationshipReference> relationshipPathRecordRelationshipReferences = new ArrayList<>();
    List<String> relationshipPath = recordField.getRelationshipPath();
    if (relationshipPath == null) {
      return Collections.emptyList();
    }
    for (int i = 0; i < relationshipPath.size(); i++) {
      List<String> relationshipPathToCurrentRelationship = relationshipPath.subList(0, i);
      RecordRelationshipReference referenceToRelationship =
          new RecordRelationshipReference(
              relationshipPath.get(i),
              recordField.getRecordTypeUuid(),
              null,
              relationshipPathToCurrentRelationship.isEmpty() ? null : relationshipPathToCurrentRelationship,
              appianScriptContext);
      relationshipPathRecordRelationshipReferences.add(referenceToRelationship);
    }

    return relationshipPathRecordRelationshipReferences;
  }

  /**
   * Marks one relationship on the record maps that own it. It builds the marking indices and the
   * indices to the owning maps, then fans out per numerical index or selects once. A true
   * potentialImplicitRelationship makes needsMarking skip maps that already hold the relationship,
   * unless new n-to-many entries appear.
   */
  private static List<Assignment> createAssignmentsForMarkingRecordMapRelationshipAsChanged(
      AppianScriptContext appianScriptContext,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo,
      RecordRelationshipReference recordRelationshipReference,
      boolean potentialImplicitRelationship) {

    String processVarName = processAssignmentIndexInfo.getAssignmentId().getName();
    Value currentProcessVarValue = appianScriptContext.getBindings().get(processVarName);

    boolean isProcessVariableList = currentProcessVarValue.getType().isListType();
    // A list-typed variable with a null value has no record maps to select from, so nothing is
    // marked.
    if (isProcessVariableList && currentProcessVarValue.getValue() == null) {
      return Collections.emptyList();
    }

    Value[] kIndicesForMarkingChangedRelationship = getKIndicesForMarkingChangedRelationship(
        appianScriptContext,
        processAssignmentIndexInfo,
        recordRelationshipReference,
        isProcessVariableList);

    Value[] indicesToRelationshipDirectParentRecordMaps = generateIndicesToParentRecordMap(
        appianScriptContext,
        processAssignmentIndexInfo,
        recordRelationshipReference,
        isProcessVariableList);

    // The last marking index holds the numerical indices only when
    // getKIndicesForMarkingChangedRelationship moved them to the end. Otherwise it is the uuid
    // string key from the marking suffix.
    Object possibleNumericalIndex = kIndicesForMarkingChangedRelationship[kIndicesForMarkingChangedRelationship.length - 1].getValue();
    String relationshipUuid = recordRelationshipReference.getUuid();

    if (possibleNumericalIndex instanceof Integer[]) {
      return createAssignmentsWithListOfNumericalIndices(
          appianScriptContext,
          indicesToRelationshipDirectParentRecordMaps,
          kIndicesForMarkingChangedRelationship,
          currentProcessVarValue,
          relationshipUuid,
          potentialImplicitRelationship,
          processAssignmentIndexInfo);
    } else {
      return createAssignmentsWithSingleOrNoNumericalIndex(
          appianScriptContext,
          indicesToRelationshipDirectParentRecordMaps,
          kIndicesForMarkingChangedRelationship,
          currentProcessVarValue,
          relationshipUuid,
          potentialImplicitRelationship,
          processAssignmentIndexInfo);
    }
  }

  /**
   * Relies on generateIndicesToParentRecordMap and getKIndicesForMarkingChangedRelationship using
   * the same condition. When the marking indices end with the numerical list, the parent indices
   * do too, and the last slot of each is replaced here. The marking indices get a fresh copy per
   * index. The parent indices are overwritten in place and read only by the select in the same
   * pass. Numerical [2, 4] gives two passes.
   */
  private static List<Assignment> createAssignmentsWithListOfNumericalIndices(
      AppianScriptContext appianScriptContext,
      Value[] indicesToRelationshipDirectParentRecordMaps,
      Value[] kIndicesForMarkingChangedRelationship,
      Value currentProcessVarValue,
      String relationshipUuid,
      boolean potentialImplicitRelationship,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo) {
    List<Assignment> assignments = new ArrayList<>();
    for (Integer numericalIndex : processAssignmentIndexInfo.getNumericalIndexArray()) {
      Value[] kIndicesForMarkingChangedRelationshipSingleNumericalIndex = Arrays.copyOf(
          kIndicesForMarkingChangedRelationship, kIndicesForMarkingChangedRelationship.length);
      indicesToRelationshipDirectParentRecordMaps[
          indicesToRelationshipDirectParentRecordMaps.length - 1]
          = Type.INTEGER.valueOf(numericalIndex);
      kIndicesForMarkingChangedRelationshipSingleNumericalIndex[
          kIndicesForMarkingChangedRelationshipSingleNumericalIndex.length - 1]
          = Type.INTEGER.valueOf(numericalIndex);
      assignments.addAll(createAssignmentsWithSingleOrNoNumericalIndex(
          appianScriptContext,
          indicesToRelationshipDirectParentRecordMaps,
          kIndicesForMarkingChangedRelationshipSingleNumericalIndex,
          currentProcessVarValue,
          relationshipUuid,
          potentialImplicitRelationship,
          processAssignmentIndexInfo));
    }

    return assignments;
  }

  /**
   * Selects the owning record map or maps from the variable. A position past the end gives one
   * sentinel assignment at the marking indices. Any other selection failure is logged at debug and
   * yields no assignments.
   */
  private static List<Assignment> createAssignmentsWithSingleOrNoNumericalIndex(
      AppianScriptContext appianScriptContext,
      Value[] indicesToRelationshipDirectParentRecordMaps,
      Value[] kIndicesForMarkingChangedRelationship,
      Value currentProcessVarValue,
      String relationshipUuid,
      boolean potentialImplicitRelationship,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo) {
    List<Assignment> assignments = new ArrayList<>();
    Value parentRecordMapValues;
    try {
      parentRecordMapValues = currentProcessVarValue.select(
          indicesToRelationshipDirectParentRecordMaps, appianScriptContext);
    } catch (ArrayIndexOutOfBoundsException e) {
      assignments.add(HiddenAttributes.CHANGE_SENTINEL_VALUE.assign(
          processAssignmentIndexInfo.getAssignmentId(),
          Token.ASSIGN, kIndicesForMarkingChangedRelationship));
      return assignments;
    } catch (Exception e) {
      if(LOG.isDebugEnabled()) {
        LOG.debug("Failed to index when performing change tracking for assignment: "
            + processAssignmentIndexInfo.getAssignment().toString());
      }

      return Collections.emptyList();
    }

    return generateRelationshipMarkingAssignments(
        processAssignmentIndexInfo,
        parentRecordMapValues,
        relationshipUuid,
        kIndicesForMarkingChangedRelationship,
        potentialImplicitRelationship);
  }

  /**
   * A single map has its related record identifier values assigned at the marking indices, unless
   * needsMarking declines. An array is handled element by element. Any other selected value gets
   * the sentinel.
   */
  private static List<Assignment> generateRelationshipMarkingAssignments(
      ProcessAssignmentIndexInfo processAssignmentIndexInfo, Value parentRecordMapValues,
      String relationshipUuid, Value[] kIndicesForMarkingChangedRelationship,
      boolean potentialImplicitRelationship) {
    List<Assignment> assignments = new ArrayList<>();
    Object parentRecordMapValuesAsObject = parentRecordMapValues.getValue();
    if (parentRecordMapValuesAsObject instanceof RecordMap) {
      RecordMap recordMap = (RecordMap) parentRecordMapValuesAsObject;
      if (!needsMarking(recordMap, relationshipUuid, processAssignmentIndexInfo,
          potentialImplicitRelationship)) {
        // If it has been marked or does not have a newly added relationship that needs to be marked,
        // return an empty list and do not modify any indices for marking
        return Collections.emptyList();
      }

      Value relatedRecordIdentifierValues =
          HiddenAttributes.getRelatedRecordIdentifierValues(relationshipUuid, recordMap);
      assignments.add(relatedRecordIdentifierValues.assign(
          processAssignmentIndexInfo.getAssignmentId(),
          Token.ASSIGN, kIndicesForMarkingChangedRelationship));
    } else if (parentRecordMapValuesAsObject instanceof RecordMap[]) {
      assignments.addAll(generateAssignmentsForRecordMapArray(parentRecordMapValuesAsObject,
          kIndicesForMarkingChangedRelationship, processAssignmentIndexInfo, relationshipUuid,
          potentialImplicitRelationship));
    } else {
      assignments.add(HiddenAttributes.CHANGE_SENTINEL_VALUE.assign(
          processAssignmentIndexInfo.getAssignmentId(),
          Token.ASSIGN, kIndicesForMarkingChangedRelationship));
    }
    return assignments;
  }

  /**
   * Each element gets the marking indices plus one position: the matching numerical index, or else
   * its 1-based array position, so three maps give 1, 2 and 3. A null element gets a
   * variant-wrapped sentinel. Other elements are marked only when needsMarking agrees, and the
   * rest produce nothing.
   */
  private static List<Assignment> generateAssignmentsForRecordMapArray(
      Object currentRecordMapValuesAsObject, Value[] kIndicesForMarkingChangedRelationship,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo, String relationshipUuid,
      boolean potentialImplicitRelationship) {

    RecordMap[] recordMaps = (RecordMap[]) currentRecordMapValuesAsObject;
    List<Assignment> assignments = new ArrayList<>();
    for (int i = 0; i < recordMaps.length; i++) {
      List<Value> currentKIndices = new ArrayList<>(Arrays.asList(
          kIndicesForMarkingChangedRelationship));
      if (processAssignmentIndexInfo.hasNumericalIndex()) {
        Integer[] numericalIndices = processAssignmentIndexInfo.getNumericalIndexArray();
        currentKIndices.add(Type.INTEGER.valueOf(numericalIndices[i]));
      } else {
        currentKIndices.add(Type.INTEGER.valueOf(Integer.valueOf(i + 1)));
      }

      RecordMap recordMap = recordMaps[i];
      if (recordMap == null) {
        Value relatedRecordIdentifierValues =
            new Variant(HiddenAttributes.CHANGE_SENTINEL_VALUE);
        assignments.add(relatedRecordIdentifierValues
            .assign(
                processAssignmentIndexInfo.getAssignmentId(),
                Token.ASSIGN, currentKIndices.toArray(new Value[0])));
      } else if (needsMarking(recordMap, relationshipUuid, processAssignmentIndexInfo,
          potentialImplicitRelationship)) {
        Value relatedRecordIdentifierValues =
            new Variant(HiddenAttributes.getRelatedRecordIdentifierValues(
                relationshipUuid, recordMap));
        assignments.add(relatedRecordIdentifierValues
            .assign(
                processAssignmentIndexInfo.getAssignmentId(),
                Token.ASSIGN, currentKIndices.toArray(new Value[0])));
      }
    }
    return assignments;
  }

  /**
   * Returns false when the relationship uuid is already among the changed keys. A potential
   * implicit relationship that already holds a value is marked only when
   * hasNewNToManyImplicitRelationships finds new entries. An explicit relationship, or one with no
   * value, is marked.
   */
  private static boolean needsMarking(RecordMap recordMap, String currentRelationshipUuid,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo, boolean potentialImplicitRelationship) {
    Set<String> existingChangedUuids =  recordMap.getChangedKeyToValue().keySet();
    if (existingChangedUuids.contains(currentRelationshipUuid)) {
      return false;
    }

    if (recordMap.get(currentRelationshipUuid) != null && potentialImplicitRelationship) {
      return hasNewNToManyImplicitRelationships(recordMap, currentRelationshipUuid, processAssignmentIndexInfo);
    }

    return true;
  }

  /**
   * True only when the relationship holds a record map array and the largest numerical index
   * exceeds the array length. With two existing related records, indices [1, 3] give 3 > 2 and
   * return true, while indices [2] return false.
   */
  private static boolean hasNewNToManyImplicitRelationships(RecordMap recordMap,
      String currentRelationshipUuid, ProcessAssignmentIndexInfo processAssignmentIndexInfo) {
    if (recordMap.get(currentRelationshipUuid).getValue() instanceof RecordMap[] && processAssignmentIndexInfo.hasNumericalIndex()) {
      Integer previousSize = ((RecordMap[])recordMap.get(currentRelationshipUuid).getValue()).length;
      Integer maxIndex = Collections.max(
          Arrays.asList(processAssignmentIndexInfo.getNumericalIndexArray()));
      return maxIndex > previousSize;
    }

    return false;
  }

  /**
   * For a multi-hop reference, the leading index is a reference to the previous leg, keeping the
   * original data supplier, so selecting it reaches the maps that own the relationship. For r3
   * with path [r1, r2], that index is r2 with path [r1]. A single-hop reference adds no
   * relationship index and selects from the variable itself.
   */
  private static Value[] generateIndicesToParentRecordMap(
      AppianScriptContext appianScriptContext,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo,
      RecordRelationshipReference recordRelationshipReference,
      boolean isListType) {
    List<Value> indicesToRelationshipDirectParentRecordMaps = new ArrayList<>();
    List<String> relationshipPath = recordRelationshipReference.getRelationshipPath();
    boolean isMultiHopRelationshipReference = relationshipPath != null && !relationshipPath.isEmpty();
    if (isMultiHopRelationshipReference) {
      String previousRelationshipUuid = relationshipPath.get(relationshipPath.size() - 1);
      List<String> relationshipPathForPreviousRelationship = relationshipPath.subList(0,
          relationshipPath.size() - 1);
      RecordRelationshipReference referenceToPreviousRelationship = new RecordRelationshipReference(
          previousRelationshipUuid,
          recordRelationshipReference.getRecordTypeUuid(),
          recordRelationshipReference.getRecordRelationshipDataSupplier(),
          relationshipPathForPreviousRelationship.isEmpty() ? null : relationshipPathForPreviousRelationship,
          appianScriptContext);
      indicesToRelationshipDirectParentRecordMaps.add(Type.RECORD_RELATIONSHIP.valueOf(
          referenceToPreviousRelationship));
    }

    // Same condition as moveNumericalIndicesToEnd in getKIndicesForMarkingChangedRelationship;
    // createAssignmentsWithListOfNumericalIndices depends on the two agreeing.
    boolean addNumericalIndex = processAssignmentIndexInfo.hasNumericalIndex()
        && (hasNToManyInRelationshipPath(appianScriptContext, recordRelationshipReference) || isListType);

    if (addNumericalIndex) {
      indicesToRelationshipDirectParentRecordMaps.add(
          Type.LIST_OF_INTEGER.valueOf(processAssignmentIndexInfo.getNumericalIndexArray()));
    }
    return indicesToRelationshipDirectParentRecordMaps.toArray(new Value[0]);
  }

  private static Value[] getKIndicesForMarkingChangedRelationship(
      AppianScriptContext appianScriptContext,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo,
      RecordRelationshipReference recordRelationshipReference,
      boolean isListType) {

    Assignment assignmentWithExpandedRecordProxyIndices = getAssignmentWithExpandedRecordProxyIndices(
        appianScriptContext,
        processAssignmentIndexInfo);

    List<Value> kIndicesForMarkingChangedRelationship = new ArrayList<>(Arrays.asList(assignmentWithExpandedRecordProxyIndices.getIndices()));

    boolean hasNumericalStoredAtIndex = processAssignmentIndexInfo.hasNumericalIndex();

    // The relationship's expanded form ends in two values, placed last or just before the
    // numerical index. For six expanded indices with a numerical index, positions 4 and 3 are
    // removed; without one, positions 5 and 4 are removed.
    int indexToRecordProxyDatatype = hasNumericalStoredAtIndex
        ? kIndicesForMarkingChangedRelationship.size() -2
        : kIndicesForMarkingChangedRelationship.size() - 1;

    int indexToRelationshipUuid = indexToRecordProxyDatatype - 1;

    // The higher position is removed first, so the lower position still points at the intended
    // element.
    kIndicesForMarkingChangedRelationship.remove(indexToRecordProxyDatatype);
    kIndicesForMarkingChangedRelationship.remove(indexToRelationshipUuid);

    Value numericalIndices = null;
    // After the two removals the numerical index is the last element. It is held aside and
    // re-added only if it must move to the end.
    if (hasNumericalStoredAtIndex) {
      numericalIndices = kIndicesForMarkingChangedRelationship.get(kIndicesForMarkingChangedRelationship.size() - 1);
      kIndicesForMarkingChangedRelationship.remove(kIndicesForMarkingChangedRelationship.size() - 1);
    }

    boolean moveNumericalIndicesToEnd = hasNumericalStoredAtIndex
        && (hasNToManyInRelationshipPath(appianScriptContext, recordRelationshipReference) || isListType);

    // Remove all deeper legs of the relationship.
    int relationshipLeg = 0;
    if (recordRelationshipReference.getRelationshipPath() != null) {
      // Keep two indices for each leg of the relationship path leading to the relationship
      // being marked as changed.
      relationshipLeg = recordRelationshipReference.getRelationshipPath().size();
    }
    // Keeps two indices per leg before the relationship. For r3 with path [r1, r2] the first four
    // are kept; a relationship with no path keeps none. The result is a subList view, and the
    // appends below go through it.
    kIndicesForMarkingChangedRelationship = kIndicesForMarkingChangedRelationship.subList(0, relationshipLeg * 2);

    addKIndicesForMarkingChangedFieldOrRelationship(kIndicesForMarkingChangedRelationship, recordRelationshipReference.getUuid());

    // Without the move, the numerical indices are left out of the marking indices entirely.
    if (moveNumericalIndicesToEnd) {
      kIndicesForMarkingChangedRelationship.add(numericalIndices);
    }

    return kIndicesForMarkingChangedRelationship.toArray(new Value[0]);
  }

  /**
   * Walks the path legs from the reference's record type, following each leg's target type, and
   * returns true at the first n-to-many leg. A leg whose data cannot be found ends the walk with
   * false, as does a null path. Only the legs before the relationship are checked, not the
   * relationship itself.
   */
  private static boolean hasNToManyInRelationshipPath(AppianScriptContext appianScriptContext,
      RecordRelationshipReference recordRelationshipReference) {
    PortableRecordTypeFacade recordTypeFacade = appianScriptContext.getExpressionEnvironment()
        .getRecordTypeFacade();

    List<String> relationshipPath = recordRelationshipReference.getRelationshipPath();
    String parentRecordTypeUuid = recordRelationshipReference.getRecordTypeUuid();
    if (relationshipPath != null) {
      for (int i = 0; i < relationshipPath.size(); i++) {
        RecordRelationshipData currentRecordRelationshipData = getCurrentRecordRelationshipData(
            i, recordTypeFacade, relationshipPath, parentRecordTypeUuid);

        if (currentRecordRelationshipData == null) {
          return false;
        }

        if (currentRecordRelationshipData.isNToMany()) {
          return true;
        }

        parentRecordTypeUuid = currentRecordRelationshipData.getTargetRecordTypeUuid();
      }
    }
    return false;
  }

  /**
   * Looks up all relationships of the given record type with admin access and returns the one
   * matching the path entry at the given leg. A record type that is not found, or no match, gives
   * null.
   */
  private static RecordRelationshipData getCurrentRecordRelationshipData(
      Integer relationshipLeg, PortableRecordTypeFacade recordTypeFacade,
      List<String> relationshipPath, String parentRecordTypeUuid) {
    RecordRelationshipData[] relationshipDataFromCurrentLegRecordMap;
    try {
      relationshipDataFromCurrentLegRecordMap = recordTypeFacade
          .getRecordRelationshipsDataAsAdmin(parentRecordTypeUuid);
    } catch (ObjectNotFoundException e) {
      return null;
    }
    for (RecordRelationshipData recordRelationshipData : relationshipDataFromCurrentLegRecordMap) {
      if (recordRelationshipData.getUuid().equals(relationshipPath.get(relationshipLeg))) {
        return recordRelationshipData;
      }
    }
    return null;
  }

  /**
   * Appends the same four-index suffix for fields and relationships; only the final key differs.
   * The key is the field or relationship uuid, the same uuid that needsMarking and
   * getFieldAssignValue look up in getChangedKeyToValue.
   */
  private static void addKIndicesForMarkingChangedFieldOrRelationship(
      List<Value> kIndicesForMarkingChangedRelationship, String key) {
    kIndicesForMarkingChangedRelationship.add(Type.SENTINEL.nullValue());
    kIndicesForMarkingChangedRelationship.add(Type.STRING.valueOf("C"));
    kIndicesForMarkingChangedRelationship.add(Type.DATATYPE.valueOf(Type.MAP.getTypeId()));
    kIndicesForMarkingChangedRelationship.add(Type.STRING.valueOf(key));
  }

  /**
   * Marks each leg of the explicit relationship's path as a potential implicit relationship; the
   * explicit relationship itself is marked separately by the caller.
   */
  private static List<Assignment> createAssignmentsForMarkingImplicitlyCreatedRelationshipsFromRelationshipsAsChanged(AppianScriptContext appianScriptContext,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo) {
    List<RecordRelationshipReference> implicitRelationships = getRecordRelationshipReferencesForEachSegmentFromRelationship(
        appianScriptContext,
        processAssignmentIndexInfo.getRelationshipReference());
    return createAssignmentsForMarkingImplicitlyCreatedRelationshipsAsChanged(
        appianScriptContext, processAssignmentIndexInfo, implicitRelationships);
  }

  /**
   * Concatenates the assignments for each relationship in list order, always passing true so that
   * already-present relationships need new n-to-many entries.
   */
  private static List<Assignment> createAssignmentsForMarkingImplicitlyCreatedRelationshipsAsChanged(
      AppianScriptContext appianScriptContext,
      ProcessAssignmentIndexInfo processAssignmentIndexInfo,
      List<RecordRelationshipReference> relationships) {
    List<Assignment> implicitRelationshipAssignments = new ArrayList<>();
    for (RecordRelationshipReference relationship : relationships) {
      List<Assignment> currentAssignments = createAssignmentsForMarkingRecordMapRelationshipAsChanged(
          appianScriptContext, processAssignmentIndexInfo, relationship, true);
      implicitRelationshipAssignments.addAll(currentAssignments);
    }

    return implicitRelationshipAssignments;
  }

  /**
   * Same per-leg expansion as the field version, but each reference keeps the original reference's
   * relationship data supplier. Path [r1, r2] gives r1 with a null path and r2 with path [r1].
   */
  private static List<RecordRelationshipReference> getRecordRelationshipReferencesForEachSegmentFromRelationship(
      AppianScriptContext appianScriptContext, RecordRelationshipReference recordRelationshipReference) {
    List<RecordRelationshipReference> relationshipPathRecordRelationshipReferences = new ArrayList<>();
    List<String> relationshipPath = recordRelationshipReference.getRelationshipPath();
    if (relationshipPath == null) {
      return Collections.emptyList();
    }
    for (int i = 0; i < relationshipPath.size(); i++) {
      List<String> relationshipPathToCurrentRelationship = relationshipPath.subList(0, i);
      RecordRelationshipReference referenceToPreviousRelationship =
          new RecordRelationshipReference(
              relationshipPath.get(i),
              recordRelationshipReference.getRecordTypeUuid(),
              recordRelationshipReference.getRecordRelationshipDataSupplier(),
             relationshipPathToCurrentRelationship.isEmpty() ? null : relationshipPathToCurrentRelationship,
              appianScriptContext);
      relationshipPathRecordRelationshipReferences.add(referenceToPreviousRelationship);
    }

    return relationshipPathRecordRelationshipReferences;
  }

  /**
   * The variable named by the assignment must be bound in the context, since the type of its
   * current value is read directly.
   */
  public static boolean isAssignmentIdOfRecordType(Assignment assignment,
      AppianScriptContext appianScriptContext) {
    String processVarName = assignment.getId().getName();
    Value currentProcessVarValue = appianScriptContext.getBindings().get(processVarName);

    return RecordProxyDatatypeUtils.isRecordProxyDatatype(currentProcessVarValue.getType());
  }

  /**
   * Chooses the type the assigned value is cast to when it lands on a record field or
   * relationship, then performs the cast.
   */
  private static Value castRecordAssignment (Value oldValue, IndexOfRecordMap indexOfRecordMap, List<Value> kIndices, AppianScriptContext context, Id pvId) throws InvalidTypeException {
    Type targetType = oldValue.getType();
    // Cast the value to the type of the index. Index of FIELD and relationship
    // need special handling to reflect their subtype
    if (indexOfRecordMap instanceof RecordField) {
      RecordField recordField = (RecordField)indexOfRecordMap;
      Type fieldType = recordField.getType();
      // A field without a type keeps the incoming value's type as the target.
      if (fieldType != null) {
        targetType = fieldType;
      }
    } else if (indexOfRecordMap instanceof RecordRelationshipReference) {
      // If the relationship's top type cannot be resolved, which the log treats as a deleted
      // relationship, the value is cast to a list of record maps. That result is returned at once,
      // skipping the list adjustments below.
      try {
        targetType = indexOfRecordMap.getTopType();
      } catch (IllegalArgumentException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Relationship {} deleted. Casting assignment to a generic record map.", indexOfRecordMap.getUuid());
        }
        return Type.LIST_OF_RECORD_MAP.valueOf(Data.cast(Type.LIST_OF_RECORD_MAP, oldValue.getType(), oldValue.getValue(), context));
      }
    }

    // The bound value decides whether the target becomes a list when no projection forces it.
    Value pv = context.getBindings().get(pvId);

    // If the there is a projection that has datatype or a list type, then the targetType needs to return the list.
    if(!targetType.isListType() && isProjectionAcrossMultiple(kIndices)) { // if projection across multiple but list type does not return list
      targetType = targetType.listOf();
    }else if (!targetType.isListType() && pv != null && pv.getType() != null) {
      targetType = pv.getType().isListType() ? targetType.listOf() : targetType;
    }

    // The branch depends on whether the incoming value is a list, not on the target type.
    if (oldValue.getType().isListType()) {
      return targetType.valueOf(Data.cast(targetType, oldValue.getType(), oldValue.getValue(), context));
    } else {
      return targetType.typeOf().valueOf(Data.cast(targetType.typeOf(), oldValue.getType(), oldValue.getValue(), context));
    }
  }

  /*
   * This method is used to determine if a projected value included a datatype list in the indices (Also traversal across a single list to a dictionary, still returns a collection)
   */
  private static boolean isProjectionAcrossMultiple(List<Value> kIndices) {
    // Reads the value of each DATATYPE index as a numeric type id, through its string form, and
    // returns true as soon as one names a list type. Indices of other types are ignored, and
    // having no DATATYPE index gives false.
    for(Value index : kIndices) {
      if (index.getType().equals(Type.DATATYPE)) {
        if(Type.getType(Long.valueOf(String.valueOf(index.getValue()))).isListType()) {
          return true;
        }
      }
    }
    return false;
  }
}
