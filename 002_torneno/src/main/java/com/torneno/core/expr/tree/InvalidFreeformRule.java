/*
 * Stands in the expression tree for a call whose rule UUID names no existing freeform rule.
 * Evaluating it always throws InvalidRuleUUIDException carrying that UUID, and structural analysis
 * always yields an unknown structure. Discovery reports the UUID as invalid. Deferred copies keep
 * the same source, UUID and arguments.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.InvalidRuleUUIDException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * Freeform rule representation for a freeform rule that does not exist.
 */
public final class InvalidFreeformRule extends TreeEvaluable {
  private final String ruleUuid;

  public InvalidFreeformRule(final TokenText source, final String ruleUuid, final Args args) {
    // Public construction leaves the lexical path and context null; defer0 supplies them later.
    this(null, null, source, ruleUuid, args);
  }

  private InvalidFreeformRule(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext,
                                final TokenText source, final String ruleUuid, final Args args) {
    // No id is passed up, so the node is identified only by ruleUuid.
    super(lexicalEvalPath, lexicalContext, source, null, args);
    this.ruleUuid = ruleUuid;
  }

  @Override
  protected InvalidFreeformRule defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new InvalidFreeformRule(lexicalEvalPath, lexicalContext, source, ruleUuid, args);
  }

  @Override
  public Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) {
    throw new InvalidRuleUUIDException("Invalid Rule UUID in expression: " + ruleUuid, ruleUuid);
  }

  @Override
  protected Structure[] analyzeChildren(final StructureBindings bindings) throws ScriptException {
    // Children are still analyzed against the bindings, though analyze discards their structures.
    return analyzeChildren(bindings, getBody());
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) {
    return Structure.unknown();
  }

  @Override
  public void discover(final DiscoveryBindings bindings) throws ScriptException {
    super.discover(bindings);
    // The UUID is recorded twice: once as invalid, and once as a rule reference with null first
    // two arguments, tagged with the source line.
    bindings.invalidUUID(ruleUuid);
    bindings.ruleName(null, null, ruleUuid, TokenText.getLine(source));
  }
}
