/*
 * Represents a literal reference to a record type, identified only by the record type UUID held by
 * the superclass. Evaluation builds a record type value through the context's cache, keyed by the
 * transformer's unvalidated stored form. Discovery reports just that UUID as a used record type.
 * Unlike the other record-based references here, it allows construction, and invoking it produces
 * a record type call that wraps this reference. Stored forms and the instance id come from the
 * transformer, while the static asId formats the UUID and escaped name directly.
 */
package com.torneno.expr.lor.records;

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
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;
import com.torneno.core.expr.tree.RecordTypeCall;

public class LiteralRecordTypeReference
    extends RecordBasedLiteralObjectReference {

  /**
   * Supplies the instance id and both stored forms.
   */
  private final LiteralObjectReferenceTransformer literalRecordTypeReferenceTransformer;

  public LiteralRecordTypeReference(
      TokenText source,
      String uuid,
      LiteralObjectReferenceTransformer literalRecordTypeReferenceTransformer) {
    // Lexical path and context start null and are filled in by defer0.
    this(null, null, source, uuid, literalRecordTypeReferenceTransformer);
  }

  private LiteralRecordTypeReference(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      String uuid,
      LiteralObjectReferenceTransformer literalRecordTypeReferenceTransformer) {
    // There are no child trees, and the uuid passed up is the record type's own UUID.
    super(lexicalEvalPath, lexicalContext, source, new Tree[] {}, uuid);
    this.literalRecordTypeReferenceTransformer = literalRecordTypeReferenceTransformer;
  }

  private LiteralRecordTypeReference(LiteralRecordTypeReference copy, Type castType) {
    super(copy, castType);
    this.literalRecordTypeReferenceTransformer = copy.literalRecordTypeReferenceTransformer;
  }

  private LiteralRecordTypeReference(LiteralRecordTypeReference copy, Tree[] body) {
    super(copy, body);
    this.literalRecordTypeReferenceTransformer = copy.literalRecordTypeReferenceTransformer;
  }

  @Override
  public LiteralRecordTypeReference withChildren(Tree[] body) {
    return new LiteralRecordTypeReference(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returning this for an unchanged cast type avoids a redundant copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new LiteralRecordTypeReference(this, castType);
  }

  @Override
  protected Value eval(
      EvalPath evalPath,
      AppianScriptContext context,
      Value[] body)
      throws ScriptException {
    // The cache is keyed by the unvalidated stored form, and the factory is called only on a miss.
    return context.getCachedLiteralObjectReference(
        this,
        asStoredFormWithoutValidation(),
        () -> context.getExpressionEnvironment()
            .getLiteralStorageTypeFactory()
            .createRecordTypeValue(getUuid()));
  }

  @Override
  public void discover(
      DiscoveryBindings bindings) {
    // Only the record type UUID is reported, at the source token's line.
    bindings.useLiteralUuid(Type.RECORD_TYPE_REFERENCE, getUuid(), TokenText.getLine(source));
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
    // Rebuilds the node bound to the given lexical path and context with the same UUID and
    // transformer.
    return new LiteralRecordTypeReference(lexicalEvalPath, lexicalContext, source, getUuid(), literalRecordTypeReferenceTransformer);
  }

  @Override
  public Id asId() {
    return literalRecordTypeReferenceTransformer.asId();
  }

  /**
   * For example, uuid T and name Case give {T}Case in the record type reference domain, provided
   * escaping leaves the name unchanged.
   */
  public static Id asId(String recordTypeUuid, String recordTypeName) {
    String displayText = String.format("{%s}%s", recordTypeUuid, escapeName(recordTypeName));
    return new Id(Domain.RECORD_TYPE_REFERENCE, displayText);
  }

  @Override
  public String asStoredForm() {
    return literalRecordTypeReferenceTransformer.asStoredForm();
  }

  @Override
  public String asStoredFormWithoutValidation() {
    return literalRecordTypeReferenceTransformer.asStoredFormWithoutValidation();
  }

  @Override
  public boolean allowsConstruction() {
    // Marks this reference as callable; buildInvocation builds the resulting call.
    return true;
  }

  @Override
  public Tree buildInvocation(Args args) {
    // Passes the source token, this node's id and the call arguments, plus this reference itself.
    return new RecordTypeCall(getSource(), getId(), args, this);
  }

  @Override
  public String getMetricKey() {
    return "RECORD_TYPE";
  }

  @Override
  public String getBaseRecordTypeUuid() {
    // A record type is its own base, so the base UUID is the node's uuid.
    return getUuid();
  }
}
