/*
 * Represents a reference to a constant rule identified by its UUID. The node has no children. When
 * evaluated, evalChildren fetches the constant's current value from the context and eval returns
 * it as the single element, while eval0 fetches it directly. Analysis and discovery look the rule
 * up in RuleRepository by UUID: discovery records the constant's name and location in the
 * bindings, and analysis delegates to the rule's own analysis. The source token is the node's
 * whole text.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.signal.LiftedConstant;
import com.torneno.core.expr.signal.LiftedTree;

public final class Constant extends Tree
{
  /**
   * UUID of the constant rule; carried unchanged into each defer0 copy.
   */
  private final String ruleUuid;
  
  public Constant(final TokenText source, String ruleUuid)
  {
    this(null, null, source, ruleUuid);
  }

  private Constant(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, String ruleUuid)
  {
    // Passes null children: a constant takes no arguments.
    super(lexicalEvalPath, lexicalContext, source, (Tree[]) null);
    this.ruleUuid = ruleUuid;
  }

  @Override
  protected Tree defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext)
  {
    return new Constant(lexicalEvalPath, lexicalContext, source, ruleUuid);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments)
  {
    return sb.append(getSource().toString(includeComments));
  }
  
  @Override
  public void appendBodyTokens(final TokenList tl, final Tree[] body)
  {
    tl.add(getSource());
  }
  
  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context) {
    // The value is looked up by UUID on each evaluation, using the given context.
    return getConstantValue(ruleUuid, context);
  }
  
  @Override
  public Value[] evalChildren(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) {
    // Puts the constant's value into a one-element array, which eval then returns as body[0].
    return new Value[] { getConstantValue(ruleUuid, context) };
  }
  
  @Override
  public Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) {
    // The body here is the array built by evalChildren, so its only element is the constant.
    return body[0];
  }
  
  @Override
  public Structure analyze(final StructureBindings bindings, final Structure... body) throws ScriptException
  {
    final Structure result = analyzeLiteral(bindings, body);
    if (result != null) return result;
    
    // Falls back to analyzing the current rule for the UUID, which throws ParseTreeException if no
    // rule has that UUID.
    return getLatestRuleConstant().analyze(bindings, null, body);
  }
  
  @Override
  public void discover(final DiscoveryBindings bindings) throws ScriptException
  {
    super.discover(bindings);
    
    Rule rule = RuleRepository.getRuleByUUID(ruleUuid);
    // An unknown UUID is skipped here instead of failing discovery, unlike analysis.
    if(rule != null) {
    	bindings.useConstant(new Id(Domain.CONS, rule.getName()));
    	// Records the rule's name, content id and UUID along with the source line where the
    	// constant is used.
    	bindings.ruleName(rule.getName(), rule.getContentId(), rule.getUuid(), TokenText.getLine(source));
    }
  }
  
  private Rule getLatestRuleConstant()
  {
    Rule rule = RuleRepository.getRuleByUUID(ruleUuid);
    if (rule == null) throw new ParseTreeException("Cannot find constant with uuid: " + ruleUuid);
        
    return rule;
  }
  
  @Override
  protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    // The lifted form keeps this node together with the two binding ids.
    return new LiftedConstant(this, withBindingId, loadBindingId);
  }

}
