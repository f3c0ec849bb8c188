/*
 * A rule-call node that carries a rule UUID and its argument children. Evaluating it with computed
 * arguments throws InvalidRuleUUIDException naming the UUID. Its arguments are still analyzed, and
 * discovery records the UUID as invalid and as a rule reference with the source line. Its own
 * structure is reported as unknown and its resource class as not I/O-bound.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.InvalidRuleUUIDException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class InvalidFreeformRule extends TreeEvaluable {
  /**
   * Copied into every new instance, so re-bodied, cast and deferred copies keep reporting the same
   * UUID.
   */
  private final String ruleUuid;

  public InvalidFreeformRule(TokenText source, String ruleUuid, Args args) {
    this(null, null, source, ruleUuid, args);
  }

  private InvalidFreeformRule(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, String ruleUuid, Args args) {
    // Passes a null id together with the args, so the node keeps its argument children.
    super(lexicalEvalPath, lexicalContext, source, null, args);
    this.ruleUuid = ruleUuid;
  }

  protected InvalidFreeformRule(InvalidFreeformRule copy, Type castType) {
    super(copy, castType);
    this.ruleUuid = copy.ruleUuid;
  }

  private InvalidFreeformRule(InvalidFreeformRule copy, Tree[] body) {
    super(copy, body);
    this.ruleUuid = copy.ruleUuid;
  }

  @Override
  public InvalidFreeformRule withChildren(Tree[] body) {
    return new InvalidFreeformRule(this, body);
  }

  @Override
  public InvalidFreeformRule withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new InvalidFreeformRule(this, castType);
  }

  @Override
  protected InvalidFreeformRule defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new InvalidFreeformRule(lexicalEvalPath, lexicalContext, source, ruleUuid, args);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Throws as soon as evaluated arguments arrive; no result is ever built from them.
    throw new InvalidRuleUUIDException("Invalid Rule UUID in expression: " + ruleUuid, ruleUuid);
  }

  @Override
  protected Structure[] analyzeChildren(StructureBindings bindings) throws ScriptException {
    // Still analyzes the argument children against the bindings, even though the structure
    // returned for this node ignores their results.
    return analyzeChildren(bindings, getBody());
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) {
    //Cannot determine the children structure of this element as the structure bindings may contain the structure of any rule
    return Structure.unknown();
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    // Runs the base discovery first, then records the invalid UUID and the rule reference.
    super.discover(bindings);
    bindings.invalidUUID(ruleUuid);
    bindings.ruleName(null, null, ruleUuid, TokenText.getLine(source));
  }

  @Override
  protected final ResourceBoundCategory calculateResourceBoundCategoryOfFunction() {
    // Fixed as not I/O-bound, whatever the arguments are.
    return ResourceBoundCategory.NON_IO_BOUND;
  }
}
