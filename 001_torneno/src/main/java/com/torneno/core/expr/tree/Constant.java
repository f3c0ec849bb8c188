/*
 * Represents a reference to a constant, stored by rule UUID, as a leaf in an expression tree.
 * Evaluating it looks up the value for that UUID through getConstantValue, and its text and token
 * forms reproduce the source as written. Analysis first tries the literal path and otherwise asks
 * the rule repository for the constant, failing if the UUID is unknown. Discovery records the
 * constant's name and usage only when the rule can be found. The copy and defer constructors keep
 * the UUID and id unchanged.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;

public final class Constant extends Tree {
  /**
   * The UUID is the only key used to find the constant during evaluation, analysis and discovery.
   */
  private final String ruleUuid;
  /**
   * May be null, since the two-argument constructor passes no id; getId returns it unchanged.
   */
  private final Id id;

  public Constant(TokenText source, String ruleUuid) {
    this(null, null, source, ruleUuid, null);
  }

  public Constant(TokenText source, String ruleUuid, Id id) {
    this(null, null, source, ruleUuid, id);
  }

  private Constant(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, String ruleUuid, Id id) {
    // A null body makes this node a leaf with no children.
    super(lexicalEvalPath, lexicalContext, source, (Tree[]) null);
    this.ruleUuid = ruleUuid;
    this.id = id;
  }

  protected Constant(Constant copy, Type castType) {
    super(copy, castType);
    this.ruleUuid = copy.ruleUuid;
    this.id = copy.id;
  }

  private Constant(Constant copy, Tree[] body) {
    super(copy, body);
    this.ruleUuid = copy.ruleUuid;
    this.id = copy.id;
  }

  @Override
  public Constant withChildren(Tree[] body) {
    return new Constant(this, body);
  }

  @Override
  public Constant withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new Constant(this, castType);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Deferral keeps the UUID and id but attaches the given lexical path and context.
    return new Constant(lexicalEvalPath, lexicalContext, source, ruleUuid, getId());
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // Prints the original source text, with or without comments, instead of rebuilding it from the
    // UUID.
    return sb.append(getSource().toString(includeComments));
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tl.add(getSource());
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context) {
    return getConstantValue(ruleUuid, context);
  }

  @Override
  public Value[] evalChildren(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    // The value-array path gets a single entry holding the constant's value, which eval below
    // returns as body[0].
    return new Value[] { getConstantValue(ruleUuid, context) };
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    return body[0];
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure... body) throws ScriptException {
    // A non-null result from the literal analysis is used as it is; only otherwise is the
    // repository consulted.
    Structure result = analyzeLiteral(bindings, body);
    if (result != null) {
      return result;
    }
    // The rule is looked up again on every analysis, so the result follows the repository's
    // current content for that UUID.
    return getLatestRuleConstant(bindings.getAppianScriptContext().getExpressionEnvironment().getRuleRepository()).analyze(bindings, null, body);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    super.discover(bindings);
    // Unlike analysis, discovery does not fail on an unknown UUID; it just records nothing.
    final Rule rule = bindings.getAppianScriptContext().getExpressionEnvironment().getRuleRepository().getRuleByUuid(ruleUuid);
    if (rule != null) {
      bindings.useConstant(new Id(Domain.CONS, rule.getName()));
      // The recorded line comes from this node's source token.
      bindings.ruleName(rule.getName(), rule.getContentId(), rule.getUuid(), TokenText.getLine(source));
    }
  }

  private Rule getLatestRuleConstant(RuleRepository ruleRepository) {
    Rule rule = ruleRepository.getRuleByUuid(ruleUuid);
    if (rule == null) {
      throw new ParseTreeException("Cannot find constant with uuid: " + ruleUuid);
    }
    return rule;
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    // Marked as not I/O bound, so it is treated like any other in-memory operation.
    return ResourceBoundCategory.NON_IO_BOUND;
  }

  @Override
  public Id getId() {
    return id;
  }
}
