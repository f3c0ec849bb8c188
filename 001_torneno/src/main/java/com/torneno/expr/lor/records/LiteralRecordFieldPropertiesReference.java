/*
 * Represents a literal reference to a named property of a record field, such as its display name,
 * extending the field reference with the property identifier. Evaluation resolves the field
 * through the literal storage type factory and returns the property as a string value, looked up
 * under the unvalidated stored form. Discovery reports the base record type with its relationship
 * path, the field's stored form and the property identifier. Id, stored form and copies reuse the
 * transformer passed in, and static helpers build readable id text by appending a properties
 * segment to the field path.
 */
package com.torneno.expr.lor.records;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;
import java.util.Map;

public class LiteralRecordFieldPropertiesReference extends LiteralRecordFieldReference {
  /**
   * Acts as a property selector: the value displayName picks the stored display name, and any
   * other value picks the description.
   */
  private final String recordFieldPropertiesUuid;
  /**
   * The same object is passed to the superclass; kept here so defer0 and the copy constructors can
   * pass it on.
   */
  private final LiteralRecordFieldReferenceTransformer literalRecordFieldReferenceTransformer;

  public LiteralRecordFieldPropertiesReference(
      TokenText source,
      String recordFieldPropertiesUuid,
      String recordFieldIdentifier,
      String baseRecordTypeUuid,
      List<String> relationshipPath,
      LiteralRecordFieldReferenceTransformer literalRecordFieldReferenceTransformer) {
    // The property identifier and the field identifier are unescaped once here; the private
    // constructor and defer0 pass values through unchanged.
    this(
        null,
        null,
        source,
        unescapeName(recordFieldPropertiesUuid),
        unescapeName(recordFieldIdentifier),
        baseRecordTypeUuid,
        relationshipPath,
        literalRecordFieldReferenceTransformer);
  }

  private LiteralRecordFieldPropertiesReference(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      String recordFieldPropertiesUuid,
      String recordFieldIdentifier,
      String baseRecordTypeUuid,
      List<String> relationshipPath,
      LiteralRecordFieldReferenceTransformer literalRecordFieldReferenceTransformer) {
    super(
        lexicalEvalPath,
        lexicalContext,
        source,
        recordFieldIdentifier,
        baseRecordTypeUuid,
        relationshipPath,
        literalRecordFieldReferenceTransformer);
    this.literalRecordFieldReferenceTransformer = literalRecordFieldReferenceTransformer;
    this.recordFieldPropertiesUuid = recordFieldPropertiesUuid;
  }

  private LiteralRecordFieldPropertiesReference(LiteralRecordFieldPropertiesReference copy, Tree[] body) {
    super(copy, body);
    this.literalRecordFieldReferenceTransformer = copy.literalRecordFieldReferenceTransformer;
    this.recordFieldPropertiesUuid = copy.recordFieldPropertiesUuid;
  }

  private LiteralRecordFieldPropertiesReference(LiteralRecordFieldPropertiesReference copy, Type castType) {
    super(copy, castType);
    this.literalRecordFieldReferenceTransformer = copy.literalRecordFieldReferenceTransformer;
    this.recordFieldPropertiesUuid = copy.recordFieldPropertiesUuid;
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // The cache key is the unvalidated stored form; the supplier wraps the looked-up property text
    // in a string value.
    return context.getCachedLiteralObjectReference(
        this,
        asStoredFormWithoutValidation(),
        () ->
            Type.STRING.valueOf(this.getFieldPropertiesValue(context)));
  }

  @Override
  public LiteralRecordFieldPropertiesReference withChildren(Tree[] body) {
    return new LiteralRecordFieldPropertiesReference(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new LiteralRecordFieldPropertiesReference(this, castType);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // The field identifier comes from getUuid, matching how the superclass stores the
    // recordFieldIdentifier argument.
    return new LiteralRecordFieldPropertiesReference(
        lexicalEvalPath,
        lexicalContext,
        source,
        this.getRecordFieldPropertiesUuid(),
        this.getUuid(),
        this.getBaseRecordTypeUuid(),
        this.getRelationshipPath(),
        this.literalRecordFieldReferenceTransformer);
  }

  @Override
  public void discover(DiscoveryBindings b) {
    b.useLiteralUuidWithRelationshipPath(
        Type.RECORD_TYPE_REFERENCE,
        this.getBaseRecordTypeUuid(),
        TokenText.getLine(this.source),
        this.getRelationshipPath());
    b.useLiteralUuid(
        Type.RECORD_FIELD,
        this.asStoredFormWithoutValidation(),
        TokenText.getLine(this.source));
    // Unlike the metadata reference, the property identifier is passed directly rather than
    // wrapped in a metadata object.
    b.addLiteralRecordFieldProperties(
        this.getBaseRecordTypeUuid(),
        this.getUuid(),
        this.getRelationshipPath(),
        this.recordFieldPropertiesUuid);
  }

  @Override
  public String getMetricKey() {
    return "RECORD_FIELD_PROPERTIES";
  }

  public static Id asId(String recordFieldPropertiesUuid, String recordFieldPropertiesTypeName, String recordTypeUuid,
      String recordTypeName, List<String> relationshipPath,
      Map<String, String> relationshipUuidsToNames,
      String recordFieldIdentifier,
      String fieldNameOrNestedFieldName) {
    String formattedFieldReferenceText = buildFormattedFieldPropertiesReferenceText(recordTypeUuid, recordTypeName, recordFieldPropertiesUuid,
        recordFieldPropertiesTypeName, relationshipPath, relationshipUuidsToNames, recordFieldIdentifier, fieldNameOrNestedFieldName);

    return new Id(Domain.RECORD_TYPE_REFERENCE, formattedFieldReferenceText);
  }

  public static String buildFormattedFieldPropertiesReferenceText(String recordTypeUuid, String recordTypeName, String recordFieldPropertiesUuid,
      String recordFieldPropertiesTypeName, List<String> relationshipPath,
      Map<String, String> relationshipUuidsToNames,
      String recordFieldIdentifier,
      String recordFieldName) {
    String formattedRecordFieldPath = LiteralRecordFieldReference.getFormattedFieldReferenceText(recordTypeUuid,
        recordTypeName, relationshipPath, relationshipUuidsToNames, recordFieldIdentifier, recordFieldName);
    StringBuilder fieldPropertiesText = new StringBuilder(formattedRecordFieldPath);
    // If the field path text is P, property UUID p1 and type name Label give
    // P.properties.{p1}Label.
    fieldPropertiesText.append(String.format(".%s.{%s}%s", "properties", recordFieldPropertiesUuid, recordFieldPropertiesTypeName));
    return fieldPropertiesText.toString();
  }

  /**
   * Rebuilds the field value on each call; the comparison is case-sensitive, so displayname in
   * lower case falls through to the description.
   */
  public String getFieldPropertiesValue(AppianScriptContext context) {
    Value<RecordField> fieldValue =
        context.getExpressionEnvironment().getLiteralStorageTypeFactory().createRecordFieldAsValue(
            getUuid(),
            this.getBaseRecordTypeUuid(),
            this.getRelationshipPath());
    RecordFieldData fieldData = fieldValue.getValue().getRecordFieldData();
    return this.recordFieldPropertiesUuid.equals("displayName") ?
        fieldData.getStoredDisplayName() :
        fieldData.getDescription();
  }

  public String getRecordFieldPropertiesUuid() {
    return recordFieldPropertiesUuid;
  }

}
