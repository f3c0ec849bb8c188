/*
 * Represents a function call whose callee comes from evaluating a child tree instead of a fixed
 * name. When no id is given, getProjectedIdOrLambda evaluates that tree and unwraps the result. It
 * accepts only a lambda or an id reference; a non-null id goes to the superclass. The copy
 * constructors and defer0 carry the callee tree into each new node, and the string, token, id and
 * qualified-id methods all read from it. discover visits the argument trees before the callee
 * tree.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A function call whose name will be known after evaluation against the user's data.
 */
public final class FunctionCallDynamic extends FunctionCall
  implements ExpressionRuntimeException.SpanProvider {

  /**
   * Callee expression, non-null after construction and shared by every copy made from this node.
   */
  private Tree treeYieldingIdReference;

  /**
   * Lexical path and context start null; defer0 builds a bound copy later.
   */
  public FunctionCallDynamic(TokenText source, Tree treeYieldingIdReference, Args args) {
    this(null, null, source, treeYieldingIdReference, args);
  }

  private FunctionCallDynamic(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
    TokenText source,
    Tree treeYieldingIdReference,
    Args args) {
    super(lexicalEvalPath, lexicalContext, source, args);
    // Checked here so evaluation, printing and token methods can use the tree without null checks.
    if (treeYieldingIdReference == null)
      throw new NullPointerException("Cannot construct FunctionCallDynamic with null Tree");
    this.treeYieldingIdReference = treeYieldingIdReference;
  }

  protected FunctionCallDynamic(FunctionCallDynamic copy, Type castType) {
    super(copy, castType);
    this.treeYieldingIdReference = copy.treeYieldingIdReference;
  }

  private FunctionCallDynamic(FunctionCallDynamic copy, Tree[] body) {
    super(copy, body);
    this.treeYieldingIdReference = copy.treeYieldingIdReference;
  }

  @Override
  public FunctionCallDynamic withChildren(Tree[] body) {
    // Only the arguments are replaced; the callee tree is carried over unchanged.
    return new FunctionCallDynamic(this, body);
  }

  @Override
  public FunctionCallDynamic withCastType(Type castType) {
    // Returns this same instance when the cast type does not change, so no copy is made.
    if (sameCastType(castType))
      return this;
    return new FunctionCallDynamic(this, castType);
  }

  @Override
  protected FunctionCallDynamic defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds from the args field and the same callee tree, binding the given lexical path and
    // context.
    return new FunctionCallDynamic(lexicalEvalPath, lexicalContext, source, treeYieldingIdReference, args);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    for (Tree tree : getBody())
      tree.discover(bindings);
    treeYieldingIdReference.discover(bindings);
  }

  @Override
  protected IdOrEvaluable getProjectedIdOrLambda(EvalPath evalPath, AppianScriptContext context, Id id)
    throws ScriptException {
    // A null id means the callee must come from evaluating the tree; a non-null id is resolved by
    // the superclass as a static call would be.
    if (id == null) {
      if (treeYieldingIdReference == null) {
        throw new NullPointerException("treeYieldingIdReference");
      }
      Value result = treeYieldingIdReference.eval(evalPath, context);
      if (result == null)
       throw new ParseTreeException("Expected Id Reference, but received null");
      // Dereferencing first unwraps a variable holding a lambda or id reference, so the type check
      // sees the underlying value.
      result = result.dereference().getRuntimeValue();
      Type resultType = result.getType();
      // For example, a lambda yields an evaluable and an id reference yields its Id, while a
      // number yields a ParseTreeException naming its type.
      if (Type.LAMBDA.equals(resultType)) {
        return IdOrEvaluable.evaluable((Evaluable)result.getValue());
      } else if (Type.ID_REFERENCE.equals(resultType)) {
        return IdOrEvaluable.id((Id)result.getValue());
      } else {
        throw new ParseTreeException("Expected Id Reference, but received " + result.getType());
      }
    } else {
      return super.getProjectedIdOrLambda(evalPath, context, id);
    }
  }

  public Tree getTreeYieldingIdReference() {
    return treeYieldingIdReference;
  }

  @Override
  public StringBuilder appendBaseString(StringBuilder sb, boolean includeComments) {
    this.treeYieldingIdReference.appendString(sb, includeComments);
    return sb;
  }

  @Override
  public void appendBaseTokens(TokenCollection tl) {
    this.treeYieldingIdReference.appendTokens(tl);
  }

  @Override
  protected TokenCollection getPrependedBodyTokens(TokenCollection tl, Tree[] body) {
    // prepend up to arg separator in function call before body tokens
    tl.addAll(this.treeYieldingIdReference.getPrependedSourceTokens());
    // The callee tree's leading source tokens go into the given collection before any body tokens.
    return tl;
  }

  @Override
  public Id getId() {
    // The id comes from the callee tree, so its value depends on how that tree answers getId.
    return this.treeYieldingIdReference.getId();
  }

  @Override
  public Id getQualifiedId() {
    return this.treeYieldingIdReference.getQualifiedId();
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    // Always NON_IO_BOUND, whatever function the callee resolves to at runtime.
    return ResourceBoundCategory.NON_IO_BOUND;
  }

}
