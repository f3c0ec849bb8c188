/*
 * Node for a constant whose rule UUID is invalid. It keeps the UUID and the source token and
 * prints back as that source. Each evaluation entry point throws InvalidRuleUUIDException carrying
 * the UUID. Static analysis returns an unknown structure instead of failing. Discovery records the
 * UUID as invalid and adds a rule-name entry with the source line, so the problem can be reported
 * without evaluating.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.InvalidRuleUUIDException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * Represents that an invalid constant is present in the SAIL expression. Throws an exception if this is called to be evaluated.
 *
 * @see com.torneno.core.expr.exceptions.InvalidRuleUUIDException
 *
 */
public final class InvalidConstant extends Tree {

  /**
   * Kept as given, with no check here. It appears in every exception message and in the discovery
   * entries.
   */
  private final String ruleUuid;

  public InvalidConstant(final TokenText source, String ruleUuid) {
    this(null, null, source, ruleUuid);
  }

  private InvalidConstant(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, String ruleUuid) {
    // The node has no children, so nothing beneath it is evaluated or discovered through the base
    // class.
    super(lexicalEvalPath, lexicalContext, source, (Tree[]) null);
    this.ruleUuid = ruleUuid;
  }

  @Override
  protected InvalidConstant defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    return new InvalidConstant(lexicalEvalPath, lexicalContext, source, ruleUuid);
  }

  @Override
  public StringBuilder appendBodyString(final StringBuilder sb, final boolean includeComments) {
    // Printing the tree reproduces the original source text of the constant reference.
    return sb.append(getSource().toString(includeComments));
  }

  @Override
  public void appendBodyTokens(final TokenList tl, final Tree[] body) {
    tl.add(getSource());
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context) {
    throw new InvalidRuleUUIDException("Invalid Rule UUID in expression: " + ruleUuid, ruleUuid);
  }

  @Override
  public Value[] evalChildren(EvalPath evalPath, AppianScriptContext context, Tree[] tree) {
    throw new InvalidRuleUUIDException("Invalid Rule UUID in expression: " + ruleUuid, ruleUuid);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    throw new InvalidRuleUUIDException("Invalid Rule UUID in expression: " + ruleUuid, ruleUuid);
  }

  @Override
  public Structure analyze(final StructureBindings scope, final Structure... inner) {
    // Returning an unknown structure lets analysis of the surrounding expression go on.
    return Structure.unknown();
  }

  @Override
  public void discover(final DiscoveryBindings bindings) throws ScriptException {
    // Base discovery runs first, then the UUID is marked invalid and recorded as a rule reference
    // with null for the first two arguments and the source line.
    super.discover(bindings);
    bindings.invalidUUID(ruleUuid);
    bindings.ruleName(null, null, ruleUuid, TokenText.getLine(source));
  }
}
