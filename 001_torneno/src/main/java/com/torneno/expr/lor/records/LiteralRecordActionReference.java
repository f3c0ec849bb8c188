/*
 * Represents a literal reference to a record action inside the expression tree, holding the action
 * UUID through the base class and its record type UUID here. Id and stored-form conversions are
 * delegated to the injected transformer. Evaluation builds the action value through the
 * environment's literal storage type factory and looks it up under the unvalidated stored form.
 * Copy constructors and defer0 carry both fields forward, so cast, rebuilt and deferred nodes keep
 * the same record type and transformer.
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
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;

/**
 * Expression function/property tree that evaluates to a record action.
 */
public class LiteralRecordActionReference extends RecordBasedLiteralObjectReference {
  /**
   * Kept separately because the base class only holds the action's own UUID; used for evaluation,
   * discovery and getBaseRecordTypeUuid.
   */
  private final String recordTypeUuid;
  private final LiteralObjectReferenceTransformer literalRecordActionReferenceTransformer;

  /**
   * Constructs an {@link LiteralRecordActionReference} that has no lexical associations
   * @param source The source text of this leaf node
   * @param uuid The UUID of the literal object in string form
   * @param recordTypeUuid The UUID of the record type of the literal object
   */
  public LiteralRecordActionReference(TokenText source, String uuid, String recordTypeUuid, LiteralObjectReferenceTransformer literalRecordActionReferenceTransformer) {
    // Null lexical path and context leave the node unbound to a lexical scope; defer0 later
    // creates a copy bound to one.
    this(null, null, source, uuid, recordTypeUuid, literalRecordActionReferenceTransformer);
  }

  private LiteralRecordActionReference(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source,
                                       String uuid, String recordTypeUuid, LiteralObjectReferenceTransformer literalRecordActionReferenceTransformer) {
    // A record action reference is a leaf, so it starts with an empty child array.
    super(lexicalEvalPath, lexicalContext, source, new Tree[0], uuid);
    this.recordTypeUuid = recordTypeUuid;
    this.literalRecordActionReferenceTransformer = literalRecordActionReferenceTransformer;
  }

  /**
   * Copy constructor to support castability.
   */
  private LiteralRecordActionReference(LiteralRecordActionReference copy, Type castType) {
    super(copy, castType);
    this.recordTypeUuid = copy.recordTypeUuid;
    this.literalRecordActionReferenceTransformer = copy.literalRecordActionReferenceTransformer;
  }

  /**
   * Copy constructor with new children.
   */
  private LiteralRecordActionReference(LiteralRecordActionReference copy, Tree[] body) {
    super(copy, body);
    this.recordTypeUuid = copy.recordTypeUuid;
    this.literalRecordActionReferenceTransformer = copy.literalRecordActionReferenceTransformer;
  }

  @Override
  public LiteralRecordActionReference withChildren(Tree[] body) {
    return new LiteralRecordActionReference(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returning this when the cast type is unchanged avoids allocating an identical node.
    if (sameCastType(castType)) {
      return this;
    }
    return new LiteralRecordActionReference(this, castType);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // The unvalidated stored form from the transformer is the cache key passed with this node; the
    // supplier creates the action value from the action UUID and its record type UUID.
    return context.getCachedLiteralObjectReference(this, asStoredFormWithoutValidation(), () ->
        context.getExpressionEnvironment().getLiteralStorageTypeFactory().createRecordActionAsValue(this.getUuid(), this.recordTypeUuid));
  }

  @Override
  public void discover(DiscoveryBindings b) {
    // Discovery first registers the owning record type as a used literal on this source line, then
    // records the action under that record type.
    b.useLiteralUuid(Type.RECORD_TYPE_REFERENCE, this.recordTypeUuid, TokenText.getLine(this.source));
    b.addLiteralRecordActionUuid(this.recordTypeUuid, this.getUuid());
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean verbose) {
    return sb.append(getSource().toString(verbose));
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tl.add(getSource());
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new LiteralRecordActionReference(lexicalEvalPath, lexicalContext, this.source, this.getUuid(), this.recordTypeUuid, this.literalRecordActionReferenceTransformer);
  }

  @Override
  public Id asId() {
    return literalRecordActionReferenceTransformer.asId();
  }

  public static Id asId(String recordTypeUuid, String recordTypeName, String recordActionUuid, String recordActionName) {
    // With record type UUID r1 named Cases and action UUID a1 named Close, the text is
    // {r1}Cases.actions.{a1}Close, with both names run through escapeName; the id uses the record
    // type reference domain, not a separate action domain.
    return new Id(Domain.RECORD_TYPE_REFERENCE,
            String.format("{%s}%s.actions.{%s}%s", recordTypeUuid, escapeName(recordTypeName), recordActionUuid, escapeName(recordActionName)));
  }

  @Override
  public String asStoredForm() {
    return literalRecordActionReferenceTransformer.asStoredForm();
  }

  @Override
  public String asStoredFormWithoutValidation() {
    return literalRecordActionReferenceTransformer.asStoredFormWithoutValidation();
  }

  @Override
  public String getMetricKey() {
    return "RECORD_ACTION";
  }

  @Override
  public String getBaseRecordTypeUuid() {
    // Returns the owning record type, not the action UUID that getUuid gives.
    return recordTypeUuid;
  }

}
