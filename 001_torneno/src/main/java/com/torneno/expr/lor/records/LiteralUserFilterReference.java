/*
 * Represents a literal reference to a user filter defined on a record type. The filter UUID is
 * held in the superclass, and the owning record type UUID is held here. Evaluation resolves both
 * UUIDs into a value through the context's literal object reference cache, keyed by the
 * transformer's unvalidated stored form. Discovery records the owning record type as used and
 * registers the filter UUID under it. The static getDisplayText builds brace-wrapped UUID text,
 * while the instance id and stored forms come from the transformer.
 */
package com.torneno.expr.lor.records;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;

public class LiteralUserFilterReference
    extends RecordBasedLiteralObjectReference {

  /**
   * The placeholders are the record type UUID, the record type name, the fixed word filters, the
   * filter UUID and the filter name.
   */
  private static final String USER_FILTER_REFERENCE_FORMAT = "{%s}%s.%s.{%s}%s";
  /**
   * UUID of the record type that owns the filter; it is also returned as the base record type
   * UUID.
   */
  private final String recordTypeUuid;
  private final LiteralObjectReferenceTransformer literalUserFilterReferenceTransformer;

  public LiteralUserFilterReference(
      TokenText source,
      String uuid,
      String recordTypeUuid,
      LiteralObjectReferenceTransformer literalUserFilterReferenceTransformer) {
    // Lexical path and context start null and are filled in by defer0.
    this(null, null, source, uuid, recordTypeUuid, literalUserFilterReferenceTransformer);
  }

  private LiteralUserFilterReference(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      String uuid,
      String recordTypeUuid,
      LiteralObjectReferenceTransformer literalUserFilterReferenceTransformer) {
    // The uuid passed up is the filter's own UUID, and there are no child trees.
    super(lexicalEvalPath, lexicalContext, source, new Tree[] {}, uuid);
    this.recordTypeUuid = recordTypeUuid;
    this.literalUserFilterReferenceTransformer = literalUserFilterReferenceTransformer;
  }

  private LiteralUserFilterReference(LiteralUserFilterReference copy, Type castType) {
    super(copy, castType);
    this.recordTypeUuid = copy.recordTypeUuid;
    this.literalUserFilterReferenceTransformer = copy.literalUserFilterReferenceTransformer;
  }

  private LiteralUserFilterReference(LiteralUserFilterReference copy, Tree[] body) {
    super(copy, body);
    this.recordTypeUuid = copy.recordTypeUuid;
    this.literalUserFilterReferenceTransformer = copy.literalUserFilterReferenceTransformer;
  }

  @Override
  public LiteralUserFilterReference withChildren(Tree[] body) {
    return new LiteralUserFilterReference(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returning this for an unchanged cast type avoids a redundant copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new LiteralUserFilterReference(this, castType);
  }

  @Override
  protected Value eval(
      EvalPath evalPath,
      AppianScriptContext context,
      Value[] body)
      throws ScriptException {
    // The cache is keyed by the unvalidated stored form, and on a miss the factory builds the
    // value from the filter UUID and its record type UUID.
    return context.getCachedLiteralObjectReference(
        this,
        asStoredFormWithoutValidation(),
        () -> context.getExpressionEnvironment()
            .getLiteralStorageTypeFactory()
            .createUserFilterAsValue(getUuid(), recordTypeUuid));
  }

  @Override
  public void discover(
      DiscoveryBindings bindings) {
    // The record type is reported as used at the source line, and the filter is then registered
    // under that record type; the filter UUID itself does not go through useLiteralUuid.
    bindings.useLiteralUuid(Type.RECORD_TYPE_REFERENCE, recordTypeUuid, TokenText.getLine(source));
    bindings.addLiteralUserFilterUuid(recordTypeUuid, getUuid());
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // Prints the original source token rather than regenerating text.
    return sb.append(getSource().toString(includeComments));
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tl.add(getSource());
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds the node bound to the given lexical path and context with the same UUIDs and
    // transformer.
    return new LiteralUserFilterReference(lexicalEvalPath, lexicalContext, source, getUuid(), recordTypeUuid,
        literalUserFilterReferenceTransformer);
  }

  @Override
  public Id asId() {
    return literalUserFilterReferenceTransformer.asId();
  }

  /**
   * For example, record type T named Case and filter F named open give {T}Case.filters.{F}open,
   * provided escaping leaves the names unchanged.
   */
  public static String getDisplayText(String recordTypeUuid, String recordTypeName, String userFilterUuid,
      String userFilterName) {
    return String.format(USER_FILTER_REFERENCE_FORMAT, recordTypeUuid, escapeName(recordTypeName), "filters",
        userFilterUuid, escapeName(userFilterName));
  }

  @Override
  public String asStoredForm() {
    return literalUserFilterReferenceTransformer.asStoredForm();
  }

  @Override
  public String asStoredFormWithoutValidation() {
    return literalUserFilterReferenceTransformer.asStoredFormWithoutValidation();
  }

  @Override
  public String getMetricKey() {
    return "USER_FILTER";
  }

  @Override
  public String getBaseRecordTypeUuid() {
    // The base record type is the owning record type, not the filter.
    return recordTypeUuid;
  }
}
