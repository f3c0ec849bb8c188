/*
 * A leaf node that holds a rule UUID and fails every evaluation entry point with
 * InvalidRuleUUIDException carrying that UUID. It still prints and tokenizes its original source
 * text, so the expression can be shown unchanged. During discovery it reports the UUID as invalid
 * and as a rule reference, which lets callers find it without evaluating anything. Structure
 * analysis gives unknown, and the node is classed as not I/O-bound.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.InvalidRuleUUIDException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Throws an InvalidRuleUUIDException when evaluated
 */
public final class InvalidConstant extends Tree {
  /**
   * Set by every constructor, including both copy constructors, so casts, re-bodied copies and
   * deferred copies all report the same UUID.
   */
  private final String ruleUuid;

  public InvalidConstant(TokenText source, String ruleUuid) {
    this(null, null, source, ruleUuid);
  }

  private InvalidConstant(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
    TokenText source, String ruleUuid) {
    // Passes null children, so the node has no body. Its text and tokens come only from the source
    // token.
    super(lexicalEvalPath, lexicalContext, source, (Tree[])null);
    this.ruleUuid = ruleUuid;
  }

  protected InvalidConstant(InvalidConstant copy, Type castType) {
    super(copy, castType);
    this.ruleUuid = copy.ruleUuid;
  }

  private InvalidConstant(InvalidConstant copy, Tree[] body) {
    super(copy, body);
    this.ruleUuid = copy.ruleUuid;
  }

  @Override
  public InvalidConstant withChildren(Tree[] body) {
    return new InvalidConstant(this, body);
  }

  @Override
  public InvalidConstant withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new InvalidConstant(this, castType);
  }

  @Override
  protected InvalidConstant defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new InvalidConstant(lexicalEvalPath, lexicalContext, source, ruleUuid);
  }

  @Override
  public StringBuilder appendBodyString( StringBuilder sb, boolean includeComments ) {
    // Uses the source text directly, because there are no children to print.
    return sb.append(getSource().toString(includeComments));
  }

  @Override
  public void appendBodyTokens( TokenCollection tl, Tree[] body ) {
    tl.add(getSource());
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext c) {
     // Whole-node evaluation fails here before any value is made.
     throw new InvalidRuleUUIDException("Invalid Rule UUID in expression: " + ruleUuid, ruleUuid);
  }

  @Override
  public Value[] evalChildren(EvalPath evalPath, AppianScriptContext c, Tree[] body) {
    // Also throws when children are requested, so child-first evaluation fails at the same point.
    throw new InvalidRuleUUIDException("Invalid Rule UUID in expression: " + ruleUuid, ruleUuid);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext c, Value[] body) {
    // The third evaluation entry point throws the same exception, so no evaluation path yields a
    // value.
    throw new InvalidRuleUUIDException("Invalid Rule UUID in expression: " + ruleUuid, ruleUuid);
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure... structure) {
    // Always unknown, since this node never produces a value whose shape could be described.
    return Structure.unknown();
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    super.discover(bindings);
    // Records the UUID as invalid, then as a rule reference with no namespace or name and the line
    // of the source token.
    bindings.invalidUUID(ruleUuid);
    bindings.ruleName(null, null, ruleUuid, TokenText.getLine(source));
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.NON_IO_BOUND;
  }

}
