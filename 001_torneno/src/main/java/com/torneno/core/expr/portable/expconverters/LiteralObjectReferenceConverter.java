/*
 * Renders record-related literal object references as single-quoted expression text. convert picks
 * a branch by the portable Type, casts the value to the matching record class and passes its uuids
 * and names to one of two getDisplayText overloads. Field and relationship references first
 * prepend a path built by RecordRelationshipUtils to their property word. Every string uses the
 * domain name of Domain.RECORD_TYPE_REFERENCE, even for actions, filters, fields and
 * relationships.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.RecordAction;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.data.UserFilter;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.util.RecordRelationshipUtils;

import java.util.List;
import java.util.Map;

public class LiteralObjectReferenceConverter extends ExpressionWriter {

  @Override
  public String convert(final Type type, final Object value, final Value expressionValue,
      final int simplifyMask, final Map<Type, String> typeToWrapperRuleMap,
      final Map<Type, ExpressionWriter> customConverters, final AppianScriptContext context, final Type forcedCastType) {
    // Only type decides the branch; if value is not the matching class, the cast throws
    // ClassCastException.
    if (type == Type.RECORD_TYPE_REFERENCE) {
      RecordTypeReference recordTypeReference = (RecordTypeReference) value;
      return getDisplayText(recordTypeReference.getUuid(), recordTypeReference.getName());
    } else if (type == Type.RECORD_ACTION) {
      RecordAction recordAction = (RecordAction) value;
      // An action's child name is its reference key rather than a display name.
      return getDisplayText(recordAction.getRecordTypeUuid(), recordAction.getRecordTypeName(), "actions", recordAction.getUuid(),
          recordAction.getReferenceKey());
    } else if (type == Type.USER_FILTER) {
      UserFilter userFilter = (UserFilter) value;
      return getDisplayText(userFilter.getRecordTypeUuid(), userFilter.getRecordTypeName(), "filters", userFilter.getUuid(),
          userFilter.getName());
    } else if (type == Type.RECORD_FIELD) {
      RecordField recordField = (RecordField) value;
      List<String> relationshipUuids = recordField.getRelationshipPath();
      Map<String, String> relationshipUuidsToNames = recordField.getRelationshipUuidsToNames();
      // The same path step runs for relationship references below.
      String relationshipPath = RecordRelationshipUtils.buildFormattedRelationshipPath(
          relationshipUuids, relationshipUuidsToNames, true, true );
      // The path string is joined straight onto "fields" with no separator added here, so any dot
      // must come from the built path.
      return getDisplayText(recordField.getRecordTypeUuid(), recordField.getRecordTypeName(), relationshipPath + "fields",
          recordField.getUuid(), recordField.getFieldName());
    } else if (type == Type.RECORD_RELATIONSHIP) {
      RecordRelationshipReference recordRelationshipReference = (RecordRelationshipReference) value;
      List<String> relationshipUuids = recordRelationshipReference.getRelationshipPath();
      Map<String, String> relationshipUuidsToNames = recordRelationshipReference.getRelationshipUuidsToNames();
      String relationshipPath = RecordRelationshipUtils.buildFormattedRelationshipPath(
          relationshipUuids, relationshipUuidsToNames, true, true );
      return getDisplayText(recordRelationshipReference.getRecordTypeUuid(), recordRelationshipReference.getRecordTypeName(),
          relationshipPath + "relationships", recordRelationshipReference.getUuid(), recordRelationshipReference.getRelationshipName());
    }
    // Any other type yields null instead of an exception, so callers must handle a null result.
    return null;
  }

  /**
   * Same format as a RECORD_FIELD with no relationship path, e.g. '<domain>!{typeUuid}<escaped
   * type name>.fields.{fieldUuid}<escaped field name>'.
   */
  public static String getRecordFieldAsExpression(String recordTypeUuid, String recordTypeName, String fieldUuid, String fieldName) {
    return getDisplayText(recordTypeUuid, recordTypeName, "fields", fieldUuid, fieldName);
  }

  private static String getDisplayText(final String recordTypeUuid, final String recordTypeName) {
    final String domain = Domain.RECORD_TYPE_REFERENCE.getOriginalDomainName();
    // Uuids sit inside braces unescaped; only the names pass through escapeName.
    return String.format("'%s!{%s}%s'", domain, recordTypeUuid, LiteralObjectReference.escapeName(recordTypeName));
  }

  private static String getDisplayText(final String recordTypeUuid, final String recordTypeName, final String recordTypeProperty,
      final String recordTypePropertyChildUuid, final String recordTypePropertyChildName) {
    final String domain = Domain.RECORD_TYPE_REFERENCE.getOriginalDomainName();
    // For a filter this yields '<domain>!{typeUuid}<escaped type
    // name>.filters.{filterUuid}<escaped filter name>'.
    return String.format("'%s!{%s}%s.%s.{%s}%s'", domain, recordTypeUuid, LiteralObjectReference.escapeName(recordTypeName),
        recordTypeProperty, recordTypePropertyChildUuid, LiteralObjectReference.escapeName(recordTypePropertyChildName));
  }
}
