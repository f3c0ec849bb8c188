/*
 * Turns any of six record-related reference types into expression text by dispatching on the
 * declared type, not on the value's class. Each branch casts the value, returns null for a null
 * value, and hands the record type's uuid and name, a segment, and the item's uuid and label to
 * the shared display-text helper. Fields, relationships and search results first build a formatted
 * relationship path and glue it in front of their segment. An unknown type yields null.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.RecordAction;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.data.RecordSearchResult;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.data.UserFilter;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.RecordRelationshipUtils;

import java.util.Map;

/**
 * Converter for all record-specific types that generates an expression.
 */
public class LiteralRecordObjectReferenceConverter extends ExpressionWriter {

  @Override
  public String convert(
      Type type,
      Object value,
      Value expressionValue,
      int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters,
      AppianScriptContext context,
      Type forcedCastType) {

    // The cast in each branch relies on the caller pairing the type with a value of the matching
    // class. A mismatch throws ClassCastException.
    if (type == Type.RECORD_TYPE_REFERENCE) {
      RecordTypeReference recordTypeReference = (RecordTypeReference) value;
      return recordTypeReference == null ? null : LiteralObjectReferenceConverterUtils.getDisplayText(
          Domain.RECORD_TYPE_REFERENCE,
          recordTypeReference.getUuid(),
          recordTypeReference.getName());
    }
    // Actions are addressed under their owning record type with the "actions" segment and labeled
    // by their reference key, not by a name.
    if (type == Type.RECORD_ACTION) {
      RecordAction recordAction = (RecordAction) value;
      return recordAction == null ? null : LiteralObjectReferenceConverterUtils.getDisplayText(
          Domain.RECORD_TYPE_REFERENCE,
          recordAction.getRecordTypeUuid(),
          recordAction.getRecordTypeName(),
          "actions",
          recordAction.getUuid(),
          recordAction.getReferenceKey());
    }
    // User filters use the "filters" segment and are labeled by the filter's name.
    if (type == Type.USER_FILTER) {
      UserFilter userFilter = (UserFilter) value;
      return userFilter == null ? null : LiteralObjectReferenceConverterUtils.getDisplayText(
          Domain.RECORD_TYPE_REFERENCE,
          userFilter.getRecordTypeUuid(),
          userFilter.getRecordTypeName(),
          "filters",
          userFilter.getUuid(),
          userFilter.getName());
    }
    if (type == Type.RECORD_FIELD) {
      RecordField recordField = (RecordField) value;
      if (recordField == null) {
        return null;
      }
      // The formatted path is concatenated with no separator directly in front of "fields".
      // Whatever it returns, including an empty string, becomes the start of the segment text.
      String relationshipPath = RecordRelationshipUtils
          .buildFormattedRelationshipPath(recordField.getRelationshipPath(), recordField.getRelationshipUuidsToNames(), true, true);
      return LiteralObjectReferenceConverterUtils.getDisplayText(
          Domain.RECORD_TYPE_REFERENCE,
          recordField.getRecordTypeUuid(),
          recordField.getRecordTypeName(),
          relationshipPath + "fields",
          recordField.getUuid(),
          recordField.getFieldName());
    }
    // Relationships follow the same path-prefix scheme as fields, using the "relationships"
    // segment and the relationship's name as the label.
    if (type == Type.RECORD_RELATIONSHIP) {
      RecordRelationshipReference recordRelationshipReference = (RecordRelationshipReference) value;
      if (recordRelationshipReference == null) {
        return null;
      }
      String relationshipPath = RecordRelationshipUtils.buildFormattedRelationshipPath(
          recordRelationshipReference.getRelationshipPath(), recordRelationshipReference.getRelationshipUuidsToNames(), true, true);
      return LiteralObjectReferenceConverterUtils.getDisplayText(
          Domain.RECORD_TYPE_REFERENCE,
          recordRelationshipReference.getRecordTypeUuid(),
          recordRelationshipReference.getRecordTypeName(),
          relationshipPath + "relationships",
          recordRelationshipReference.getUuid(),
          recordRelationshipReference.getRelationshipName());
    }
    if (type == Type.RECORD_SEARCH_RESULT) {
      RecordSearchResult recordSearchResult = (RecordSearchResult) value;
      if (recordSearchResult == null) {
        return null;
      }
      String relationshipPath = RecordRelationshipUtils.buildFormattedRelationshipPath(recordSearchResult.getRelationshipPath(),
          recordSearchResult.getRelationshipUuidsToNames(), true, true);
      // Search results go through a dedicated helper that also receives the search-result option.
      // The record type label here is the base record type's name.
      return LiteralObjectReferenceConverterUtils.getDisplayTextForSearchResult(
          Domain.RECORD_TYPE_REFERENCE,
          recordSearchResult.getRecordTypeUuid(),
          recordSearchResult.getBaseRecordTypeName(),
          relationshipPath + "searchResults",
          recordSearchResult.getUuid(),
          recordSearchResult.getFieldName(),
          recordSearchResult.getSearchResultOption(),
          recordSearchResult.getSearchResultOption());
    }
    // Types not listed above fall through to null rather than throwing.
    return null;
  }

  /**
   * Builds a record field reference without any relationship path, so the segment is exactly
   * "fields". The other four arguments pass straight through to the display-text helper.
   */
  public static String getRecordFieldAsExpression(String recordTypeUuid, String recordTypeName, String fieldUuid, String fieldName) {
    return LiteralObjectReferenceConverterUtils.getDisplayText(Domain.RECORD_TYPE_REFERENCE, recordTypeUuid, recordTypeName, "fields", fieldUuid, fieldName);
  }
}
