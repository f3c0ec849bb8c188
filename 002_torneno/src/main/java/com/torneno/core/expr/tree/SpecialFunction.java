package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedSpecialFunction;
import com.torneno.core.expr.signal.LiftedTree;

/**
 * A class should subclass SpecialFunction to implement special "functions" that are outside the traditionally evaluation
 * model of functions.
 * <ul>
 * <li>Extenders should implement System function</li>
 * <li>Arguments to the functions may not be evaluated as part of the traditional expressions model</li>
 * <li>Despite the name Functions, such implementations may receive arguments being a union of exprs literals</li>
 * <li>Functions may serve as statement in a compound expression. Instead the function is placed in the first position
 * of an expression.</li>
 * </ul>
 */
public abstract class SpecialFunction extends TreeEvaluable implements IsSpecialFunction {

  /**
   * Constructs a SpecialFunction Tree.
   *
   * @param lexicalEvalPath
   *          - the EvalPath in lexical scope
   * @param lexicalContext
   *          - the AppianScriptContext in lexical scope
   * @param source
   *          - the Source that created the Tree (contains TokenText)
   * @param id
   *          - an Id for the function
   * @param args
   *          - the arguments of the Tree
   */
  public SpecialFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Defaults to false; subclasses that accept a repeated keyword override this.
   */
  public boolean supportsDuplicateKeywords() {
    return false;
  }

  @Override
  public boolean supportsReferences() {
    // References to special functions are not supported unless a subclass overrides this.
    return false;
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    super.discover(bindings);
    // Runs after the children are discovered, and records this function's id together with the
    // line of its source.
    bindings.evaluable(this.id, null, TokenText.getLine(this.source));
  }

  /**
   * Special Functions do not evaluate their sub-Trees using the common evaluation mechanisms. Hence, a SpecialFunction
   * should always defer evaluation of its children to sub-classes.
   */
  @Override
  protected final Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // Final, so subclasses cannot restore eager evaluation. The unevaluated child trees are handed
    // to eval, which decides which children to evaluate and when.
    return eval(evalPath, context, getBody());
  }

  @Override
  protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    return new LiftedSpecialFunction(this, body, withBindingId, loadBindingId);
  }

}
