/*
 * Represents a literal reference to one UI metadata entry of a record field, extending the field
 * reference with the metadata UUID and a metadata transformer. The bare reference cannot be
 * evaluated, because eval always throws; instead it allows construction, and buildInvocation wraps
 * it in a RecordFieldMetadataCall that receives the same transformer. Discovery reports the base
 * record type with its relationship path, the field's unvalidated stored form and the metadata
 * UUID. Static helpers build readable id text by appending a ui segment to the field path, and
 * getFieldMetadataInterfaceUuid resolves the metadata object UUID from the field's metadata list.
 */
package com.torneno.expr.lor.records;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldMetadata;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.RecordFieldMetadataCall;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Expression function/property tree that evaluates to {@link RecordFieldMetadata}.
 */
public class LiteralRecordFieldMetadataReference extends LiteralRecordFieldReference {
  /**
   * Stored already unescaped by the public constructor; compared ignoring case against the UUIDs
   * in the field's metadata list.
   */
  private final String recordFieldMetadataUuid;
  /**
   * Also passed to the superclass, but kept here with its narrower type so the call node built in
   * buildInvocation receives the metadata transformer without a cast.
   */
  private final LiteralRecordFieldMetadataTransformer literalRecordFieldMetadataTransformer;

  /**
   * Constructs an {@link LiteralRecordFieldMetadataReference} that has no lexical associations
   * @param source The source text of this leaf node
   * @param recordFieldMetadataUuid The UUID of the record field metadata of the literal object
   * @param recordFieldIdentifier The UUID of the record field of the literal object
   * @param baseRecordTypeUuid The base UUID of the record field of the literal object
   * @param relationshipPath The relationship path of the literal record field object
   * @param literalRecordFieldMetadataTransformer Transformer object to be used to get Property Represention of the literal record
   */
  public LiteralRecordFieldMetadataReference(TokenText source,
                                             String recordFieldMetadataUuid, String recordFieldIdentifier, String baseRecordTypeUuid,
                                             List<String> relationshipPath, LiteralRecordFieldMetadataTransformer
                                             literalRecordFieldMetadataTransformer) {
    // Both the metadata UUID and the field identifier are unescaped here, once; the private
    // constructor and defer0 pass these values on unchanged, so they are not unescaped twice.
    this(null, null, source, unescapeName(recordFieldMetadataUuid), unescapeName(recordFieldIdentifier),
            baseRecordTypeUuid, relationshipPath, literalRecordFieldMetadataTransformer);
  }

  private LiteralRecordFieldMetadataReference(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
                                              TokenText source, String recordFieldMetadataUuid, String recordFieldIdentifier,
                                              String baseRecordTypeUuid, List<String> relationshipPath, LiteralRecordFieldMetadataTransformer
                                                literalRecordFieldMetadataTransformer) {
    super(lexicalEvalPath, lexicalContext, source, recordFieldIdentifier, baseRecordTypeUuid,
            relationshipPath, literalRecordFieldMetadataTransformer);
    this.literalRecordFieldMetadataTransformer = literalRecordFieldMetadataTransformer;
    this.recordFieldMetadataUuid = recordFieldMetadataUuid;
  }

  /**
   * Copy constructor
   */
  private LiteralRecordFieldMetadataReference(LiteralRecordFieldMetadataReference copy, Type castType) {
    super(copy, castType);
    this.literalRecordFieldMetadataTransformer = copy.literalRecordFieldMetadataTransformer;
    this.recordFieldMetadataUuid = copy.recordFieldMetadataUuid;
  }

  /**
   * Copy constructor
   */
  private LiteralRecordFieldMetadataReference(LiteralRecordFieldMetadataReference copy, Tree[] body) {
    super(copy, body);
    this.literalRecordFieldMetadataTransformer = copy.literalRecordFieldMetadataTransformer;
    this.recordFieldMetadataUuid = copy.recordFieldMetadataUuid;
  }

  @Override
  public LiteralRecordFieldMetadataReference withChildren(Tree[] body) {
    return new LiteralRecordFieldMetadataReference(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new LiteralRecordFieldMetadataReference(this, castType);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Evaluating the bare reference is an error; a value comes from the call node built by
    // buildInvocation.
    throw new AppianRuntimeException(ErrorCode.RECORD_FIELD_METADATA_INVALID_ARGS);
  }

  @Override
  public void discover(DiscoveryBindings b) {
    // The base record type is registered together with the relationship path, so a field reached
    // through relationships is tied to its base type.
    b.useLiteralUuidWithRelationshipPath(Type.RECORD_TYPE_REFERENCE, this.getBaseRecordTypeUuid(),
            TokenText.getLine(this.source), this.getRelationshipPath());
    // The field itself is registered under its unvalidated stored form.
    b.useLiteralUuid(Type.RECORD_FIELD, this.asStoredFormWithoutValidation(), TokenText.getLine(this.source));
    List<RecordFieldMetadata> recordFieldMetadata = new ArrayList<>();
    // Only the metadata UUID is filled in; every other constructor argument is null.
    recordFieldMetadata.add(new RecordFieldMetadata(null, recordFieldMetadataUuid, null, null, null, null));
    b.addLiteralRecordFieldMetadata(this.getBaseRecordTypeUuid(), this.getUuid(), this.getRelationshipPath(),
            recordFieldMetadata);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Argument order follows the private constructor: the metadata UUID first, then the field
    // identifier taken from getUuid.
    return new LiteralRecordFieldMetadataReference(lexicalEvalPath, lexicalContext,
            this.source, this.getRecordFieldMetadataUuid(), this.getUuid(), this.getBaseRecordTypeUuid(),
            this.getRelationshipPath(), this.literalRecordFieldMetadataTransformer);
  }

  @Override
  public Id asId() {
    return literalRecordFieldMetadataTransformer.asId();
  }

  @Override
  public String asStoredForm() {
    return literalRecordFieldMetadataTransformer.asStoredForm();
  }

  @Override
  public String asStoredFormWithoutValidation() {
    return literalRecordFieldMetadataTransformer.asStoredFormWithoutValidation();
  }

  @Override
  public String getMetricKey() {
    return "RECORD_FIELD_METADATA";
  }

  public static Id asId(String recordFieldMetadataUuid, String recordFieldMetadataTypeName, String recordTypeUuid,
                        String recordTypeName, List<String> relationshipPath,
                        Map<String, String> relationshipUuidsToNames,
                        String recordFieldIdentifier,
                        String fieldNameOrNestedFieldName) {
    String formattedFieldReferenceText = buildFormattedFieldMetadataReferenceText(recordTypeUuid, recordTypeName, recordFieldMetadataUuid,
            recordFieldMetadataTypeName, relationshipPath, relationshipUuidsToNames, recordFieldIdentifier, fieldNameOrNestedFieldName);

    return new Id(Domain.RECORD_TYPE_REFERENCE, formattedFieldReferenceText);
  }

  public static String buildFormattedFieldMetadataReferenceText(String recordTypeUuid, String recordTypeName, String recordFieldMetadataUuid,
                                                                String recordFieldMetadataTypeName, List<String> relationshipPath,
                                                                Map<String, String> relationshipUuidsToNames,
                                                                String recordFieldIdentifier,
                                                                String recordFieldName) {
    String formattedRecordFieldPath = LiteralRecordFieldReference.getFormattedFieldReferenceText(recordTypeUuid,
            recordTypeName, relationshipPath, relationshipUuidsToNames, recordFieldIdentifier, recordFieldName);

    // If the field path text is P, metadata UUID m1 and type name label give P.ui.{m1}label.
    return String.format("%s.%s.{%s}%s", formattedRecordFieldPath, "ui", recordFieldMetadataUuid,
            recordFieldMetadataTypeName);
  }

  @Override
  protected <T> void visitSelf(TreeVisitor<T> v) {
    v.visit(this);
  }

  @Override
  public boolean allowsConstruction() {
    // Paired with buildInvocation, which turns this reference plus its arguments into a
    // RecordFieldMetadataCall.
    return true;
  }

  @Override
  public Tree buildInvocation(Args args) {
    // The call node gets this reference and the metadata transformer, so it can reach the
    // interface UUID; its lexical path and context start null.
    return new RecordFieldMetadataCall(null, null, getSource(), getId(), args, this,
            this.literalRecordFieldMetadataTransformer);
  }

  /**
   * Overload that takes the literal storage type factory from the context's expression
   * environment.
   */
  public String getFieldMetadataInterfaceUuid(AppianScriptContext context) {
    return getFieldMetadataInterfaceUuid(context.getExpressionEnvironment().getLiteralStorageTypeFactory());
  }


  /**
   * The field value is rebuilt from the field identifier, base record type and relationship path
   * on each call.
   */
  public String getFieldMetadataInterfaceUuid(PortableLiteralStorageTypeFactory portableLiteralStorageTypeFactory) {
    // Looks up the field's metadata list and picks the entry matching this metadata UUID
    Value<RecordField> fieldValue = portableLiteralStorageTypeFactory.createRecordFieldAsValue(getUuid(),
            getBaseRecordTypeUuid(), getRelationshipPath());

    // An empty metadata list leads to the empty-string result below.
    List<RecordFieldMetadata> metadataArray = fieldValue.getValue().getRecordFieldData().getRecordFieldMetadataList();

    Optional<RecordFieldMetadata> fieldMetadata = metadataArray
            .stream()
            .filter(rfm -> rfm.getUuid().equalsIgnoreCase(this.recordFieldMetadataUuid)).findFirst();

    // When no entry matches, an empty string is returned instead of null; a metadata UUID of M1
    // matches an entry stored as m1.
    return fieldMetadata.isPresent() ? fieldMetadata.get().getMetaDataObjectUuid() : "";
  }

  public String getRecordFieldMetadataUuid() {
    return recordFieldMetadataUuid;
  }
}
