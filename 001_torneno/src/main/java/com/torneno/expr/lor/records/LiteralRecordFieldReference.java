/*
 * Represents a literal reference to one record field as an expression-tree node with no child
 * nodes; the field is reached from a base record type through a relationship path. Evaluation asks
 * the script context for a cached value keyed by the unvalidated stored form, and passes a
 * supplier that has the literal storage type factory build the field value from the field id, base
 * type UUID and path. Ids and stored forms come from the injected transformer, while discover and
 * getRecordFieldData report the same three values for dependency tracking. Static helpers build
 * reference text of the form {typeUuid}typeName.<relationship text>fields.{fieldId}fieldName, with
 * or without the UUID parts, and the search-result subclass reuses them.
 */
package com.torneno.expr.lor.records;

import com.torneno.common.monitoring.LiteralObjectReferenceCounter;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.core.util.RecordRelationshipUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LiteralRecordFieldReference extends RecordBasedLiteralObjectReference {

  /**
   * UUID of the record type the relationship path starts from; it is sent to discovery, record
   * field data and the value factory together with the path.
   */
  private final String baseRecordTypeUuid;
  /**
   * The list is shared by reference with every copy and deferred node built from this one, so
   * callers should not mutate it after construction.
   */
  private final List<String> relationshipPath;

  /**
   * Supplies the Id, the validated and unvalidated stored forms and the terminal-type check; all
   * of these are delegated to it rather than computed here.
   */
  private final LiteralRecordFieldReferenceTransformer literalRecordFieldReferenceTransformer;

  public LiteralRecordFieldReference(TokenText source, String recordFieldIdentifier, String baseRecordTypeUuid, List<String> relationshipPath,
                                     LiteralRecordFieldReferenceTransformer literalRecordFieldReferenceTransformer) {
    // Only this public entry point unescapes the identifier; the protected constructors and defer0
    // pass an identifier through unchanged, so it is unescaped exactly once.
    this(null, null, source, unescapeName(recordFieldIdentifier), baseRecordTypeUuid, relationshipPath, literalRecordFieldReferenceTransformer);
  }

  protected LiteralRecordFieldReference(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, String recordFieldIdentifier,
                                        String baseRecordTypeUuid, List<String> relationshipPath,
                                        LiteralRecordFieldReferenceTransformer literalRecordFieldReferenceTransformer) {
    // An empty child array is passed because the reference is a leaf node whose whole meaning is
    // in its source token and fields.
    super(lexicalEvalPath, lexicalContext, source, new Tree[0], recordFieldIdentifier);
    this.baseRecordTypeUuid = baseRecordTypeUuid;
    this.relationshipPath = relationshipPath;
    this.literalRecordFieldReferenceTransformer = literalRecordFieldReferenceTransformer;
  }

  protected LiteralRecordFieldReference(LiteralRecordFieldReference copy, Type castType) {
    // Copy with a new cast type; the path, base UUID and transformer are carried over by
    // reference.
    super(copy, castType);
    baseRecordTypeUuid = copy.baseRecordTypeUuid;
    relationshipPath = copy.relationshipPath;
    literalRecordFieldReferenceTransformer = copy.literalRecordFieldReferenceTransformer;
  }

  protected LiteralRecordFieldReference(LiteralRecordFieldReference copy, Tree[] body) {
    super(copy, body);
    baseRecordTypeUuid = copy.baseRecordTypeUuid;
    relationshipPath = copy.relationshipPath;
    literalRecordFieldReferenceTransformer = copy.literalRecordFieldReferenceTransformer;
  }

  @Override
  public LiteralRecordFieldReference withChildren(Tree[] body) {
    return new LiteralRecordFieldReference(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returning this when the cast type already matches avoids allocating an identical node.
    if (sameCastType(castType)) {
      return this;
    }
    return new LiteralRecordFieldReference(this, castType);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // The cache is keyed by this node and its unvalidated stored form; the factory call sits
    // inside the supplier so the value is built only through the context's cache method.
    return context.getCachedLiteralObjectReference(this, asStoredFormWithoutValidation(),
            () -> context.getExpressionEnvironment().getLiteralStorageTypeFactory().createRecordFieldAsValue(getUuid(),
                                                                                                             baseRecordTypeUuid,
                                                                                                             relationshipPath,
                                                                                                             context));
  }

  @Override
  public void discover(DiscoveryBindings bindings) {
    // Registers three facts at the source line: the base record type with its relationship path,
    // the field by its unvalidated stored form, and the base/field/path triple as a literal record
    // field.
    bindings.useLiteralUuidWithRelationshipPath(Type.RECORD_TYPE_REFERENCE, baseRecordTypeUuid,  TokenText.getLine(this.source), relationshipPath);
    bindings.useLiteralUuid(Type.RECORD_FIELD, asStoredFormWithoutValidation(),  TokenText.getLine(this.source));
    bindings.addLiteralRecordField(baseRecordTypeUuid, getUuid(), relationshipPath);
  }

  @Override
  public RecordFieldData getRecordFieldData(){
    // Bundles the same base UUID, field id and path that eval and discover use, so all three views
    // of the reference agree.
    return RecordFieldData.RecordFieldDataBuilder.init()
            .baseRecordTypeUuid(baseRecordTypeUuid)
            .recordFieldUuid(getUuid())
            .relationshipPath(relationshipPath)
            .build();
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // Output repeats the original source text, including comments when asked, rather than
    // rebuilding it from the UUIDs.
    return sb.append(this.getSource().toString(includeComments));
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tl.add(this.getSource());
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebinds a fresh node to the lexical eval path and context; getUuid() goes to the protected
    // constructor, which does not unescape it again.
    return new LiteralRecordFieldReference(lexicalEvalPath, lexicalContext, source, getUuid(), baseRecordTypeUuid, relationshipPath,
            literalRecordFieldReferenceTransformer);
  }

  @Override
  public Id asId() {
  return literalRecordFieldReferenceTransformer.asId();
  }

  @Override
  public String asStoredForm() {
    return literalRecordFieldReferenceTransformer.asStoredForm();
  }

  @Override
  public String asStoredFormWithoutValidation() {
    return literalRecordFieldReferenceTransformer.asStoredFormWithoutValidation();
  }

  @Override
  public boolean isRecordMapKey() {
    // Always true for this type, so a record field literal is accepted as a record map key.
    return true;
  }

  @Override
  public String getMetricKey() {
    return "RECORD_FIELD";
  }

  @Override
  public String getBaseRecordTypeUuid() {
    return baseRecordTypeUuid;
  }

  public List<String> getRelationshipPath() {
    return relationshipPath;
  }

  public boolean isTerminalRecordTypeValid(){
    return literalRecordFieldReferenceTransformer.isTerminalRecordTypeValid();
  }

  /**
   * Builds the UUID-bearing reference text and wraps it in an Id of the record type reference
   * domain.
   */
  public static Id asId(String recordTypeUuid, String recordTypeName, List<String> relationshipPath,
                        Map<String, String> relationshipUuidsToNames, String recordFieldIdentifier, String fieldNameOrNestedFieldName){
    String formattedFieldReferenceText = getFormattedFieldReferenceText(recordTypeUuid, recordTypeName,
                                                                                             relationshipPath,
                                                                                             relationshipUuidsToNames,
                                                                                             recordFieldIdentifier,
                                                                                             fieldNameOrNestedFieldName);
    return new Id(Domain.RECORD_TYPE_REFERENCE, formattedFieldReferenceText);
  }
  public static String getFormattedFieldReferenceText(String recordTypeUuid, String recordTypeName,
                                                List<String> relationshipPath,
                                                Map<String, String> relationshipUuidsToNames, String recordFieldIdentifier,
                                                String recordFieldName) {
    // UUIDs are included and the property segment is "fields", so this form keeps both the
    // identifiers and the names.
    return buildFormattedFieldReferenceText(recordTypeUuid, recordTypeName, relationshipPath, relationshipUuidsToNames,
                                            recordFieldIdentifier, recordFieldName, true, "fields");
  }

  private static String getFormattedFieldReferenceTextWithoutUuids(String recordTypeName,
                                                                   List<String> relationshipPath,
                                                                   Map<String, String> relationshipUuidsToNames,
                                                                   String recordFieldName,
                                                                   String propertyName) {
    // Empty strings stand in for the type UUID and field identifier because with includeUuids
    // false the record type UUID is never written; the identifier is read only when
    // recordFieldName is null or empty.
    return buildFormattedFieldReferenceText("", recordTypeName, relationshipPath, relationshipUuidsToNames,
                                            "", recordFieldName, false, propertyName);
  }

  private static String buildFormattedFieldReferenceText(String recordTypeUuid, String recordTypeName,
                                                         List<String> relationshipPath,
                                                         Map<String, String> relationshipUuidsToNames,
                                                         String recordFieldIdentifier,
                                                         String recordFieldName,
                                                         boolean includeUuids, String propertyKey) {
    // The relationship text is placed between the record type name and the property key, so it
    // must carry its own separators.
    String formattedRelationshipPath = RecordRelationshipUtils.buildFormattedRelationshipPath(relationshipPath, relationshipUuidsToNames, includeUuids);

    StringBuilder referenceText = new StringBuilder();
    // Worked example with UUIDs, writing e(x) for escapeName(x) and R for the relationship text:
    // type u1 named Case with field f1 named status gives {u1}e(Case).Rfields.{f1}e(status);
    // without UUIDs it is e(Case).Rfields.e(status).
    referenceText.append(includeUuids ? String.format("{%s}", recordTypeUuid) : "");
    referenceText.append(String.format("%s.%s%s", escapeName(recordTypeName), formattedRelationshipPath,
                                       propertyKey));

    // A null or empty field name means the name could not be resolved, so the key is built from
    // the identifier alone; recordFieldIdentifier must then be non-null because contains is called
    // on it.
    if(isInvalidLiteralRecordFieldReference(recordFieldName)){
      if(recordFieldIdentifier.contains("@")){ //nested field name
        // A nested identifier such as a@b is split into segments and each segment is written with
        // an empty name, giving one key segment per level.
        String[] recordFieldPath = recordFieldIdentifier.split("@");
        referenceText.append(buildFormattedFieldReferenceKeyWithoutFieldName(recordFieldPath, includeUuids));
      } else{ //top-level field
        referenceText.append(buildFormattedFieldReferenceKeyWithoutFieldName(recordFieldIdentifier, includeUuids));
      }

    } else{
      if (recordFieldName.contains("@")) {
        // For a nested name, each path segment is used as both identifier and name, so the
        // segments a and b give .{a}e(a).{b}e(b) when UUIDs are included.
        String[] recordFieldPath = RecordFieldData.getRecordFieldPath(recordFieldName);
        referenceText.append(buildFormattedFieldReferenceKey(recordFieldPath, includeUuids));
      } else{
        referenceText.append(buildFormattedFieldReferenceKey(recordFieldIdentifier, recordFieldName, includeUuids));
      }
    }
    return referenceText.toString();
  }


  //Checks for cases where we have failed to build the full nested path
  private static boolean isInvalidLiteralRecordFieldReference (String recordFieldName){
    return Strings.isNullOrEmpty(recordFieldName);
  }

  public static String getFriendlyErrorDisplayTextForValidField(String recordTypeName,
                                                                List<String> relationshipPath,
                                                                Map<String, String> relationshipUuidsToNames,
                                                                String recordFieldName){
    // Public form fixed to the "fields" property; the subclass calls the protected overload with
    // "searchResults" instead.
    return getFriendlyErrorDisplayTextForValidField(recordTypeName,
                                             relationshipPath,
                                             relationshipUuidsToNames,
                                             recordFieldName, "fields");
  }

  protected static String getFriendlyErrorDisplayTextForValidField(String recordTypeName,
                                                                   List<String> relationshipPath,
                                                                   Map<String, String> relationshipUuidsToNames,
                                                                   String recordFieldName,
                                                                   String propertyName) {
    String formattedFieldReferenceText = getFormattedFieldReferenceTextWithoutUuids(recordTypeName,
                                                                                              relationshipPath,
                                                                                              relationshipUuidsToNames,
                                                                                              recordFieldName,
                                                                                              propertyName);
    // Prefixes the record type domain's original name and "!" to the UUID-free text, giving names
    // only for a readable message.
    return String.format("%s!%s", Domain.RECORD_TYPE_REFERENCE.getOriginalDomainName(),
                         formattedFieldReferenceText);
  }

  public static String getFriendlyErrorDisplayTextForInvalidField(String recordTypeUuid, String recordTypeName,
                                                                  List<String> relationshipPath,
                                                                  Map<String, String> relationshipUuidsToNames,
                                                                  String recordFieldIdentifier,
                                                                  String recordFieldName){

    // Unlike the valid-field variant this keeps UUIDs, since when the field name is missing the
    // identifier is the only thing that can be shown.
    String formattedFieldReferenceText = getFormattedFieldReferenceText(recordTypeUuid, recordTypeName,
                                                                        relationshipPath,
                                                                        relationshipUuidsToNames,
                                                                        recordFieldIdentifier,
                                                                        recordFieldName);
    return String.format("%s!%s", Domain.RECORD_TYPE_REFERENCE.getOriginalDomainName(),
                         formattedFieldReferenceText);
  }

  private static String buildFormattedFieldReferenceKeyWithoutFieldName(String[] recordFieldPath, boolean includeUuids){
    // Joins the per-segment keys with no separator because each key already starts with its own
    // dot.
    return Arrays.stream(recordFieldPath)
            .map(recordFieldName -> buildFormattedFieldReferenceKeyWithoutFieldName(recordFieldName, includeUuids))
            .collect(Collectors.joining());
  }

  private static String buildFormattedFieldReferenceKey(String[] recordFieldPath, boolean includeUuids) {
    return Arrays.stream(recordFieldPath)
            .map(recordFieldName -> buildFormattedFieldReferenceKey(recordFieldName, recordFieldName, includeUuids))
            .collect(Collectors.joining());
  }

  private static String buildFormattedFieldReferenceKeyWithoutFieldName(String recordFieldIdentifier, boolean includeUuids) {
    return buildFormattedFieldReferenceKey(recordFieldIdentifier, "", includeUuids);
  }

  private static String buildFormattedFieldReferenceKey(String recordFieldIdentifier, String recordFieldName, boolean includeUuids) {
    // With UUIDs a key is .{identifier}name; without them it is only .name, so the identifier is
    // dropped entirely.
    return includeUuids ? String.format(".{%s}%s",escapeName(recordFieldIdentifier), escapeName(recordFieldName))
                    : String.format(".%s",escapeName(recordFieldName));
  }

  @Override
  public void incrementObjectCount(LiteralObjectReferenceType referenceType, LiteralObjectReferenceCounter counter) {
    // A null counter means no counting is done, and the call is a no-op.
    if (counter != null) {
      List<String> relationshipPath = getRelationshipPath();
      // Counts are recorded per relationship path, so references over different paths are tallied
      // apart.
      counter.incrementReferenceCount(referenceType,relationshipPath);
    }
  }

  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    // Overload resolution picks the visitor method for this class at compile time; the
    // search-result subclass does not override this, so it is visited through the same overload.
    treeVisitor.visit(this);
  }

}
