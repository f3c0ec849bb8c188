package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.signal.LiftedSave;
import com.torneno.core.expr.signal.LiftedTree;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * The save function behaves like the save operator, saving the second
 * argument into the variable defined in the first argument.
 */
public class Save extends SpecialFunction implements InformsClearObjectCache {

  public static final String FN_NAME = "save";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Id of the save binding named "value". A target that fails on this variable is reported as an
   * invalid save binding, not as an ordinary unknown variable.
   */
  public static final Id SAVE_VALUE = new Id(Domain.SAVE, "value");

  public Save() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Save(TokenText source, Id id, Args args) {
    super(source, id, args);
  }

  @Override
  public boolean getClearObjectCache() {
    return true;
  }

  public Id getFunctionId() {
    return FN_ID;
  }

  /**
   * Evaluate this special function.
   */
  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    try {
      // save takes exactly two arguments: the target and the value to save.
      ParameterCountException.check(body, 2, 2);
    } catch (ParameterCountException e) {
      // Uses getFunctionId() so that a subclass's error names that subclass's function.
      throw e.inSpan(this).inFunction(getFunctionId());
    }

    // Read through the overridable getter so that a subclass can return a SaveTree that does not
    // clear the object cache.
    boolean clearCache = getClearObjectCache();
    // if the LValue is the evalPath being searched for, we need to make sure
    // we will handle it here by evaluating it
    evaluateSaveTargetIfInEvalPath(evalPath, context, body);

    // Create a SaveOperator tree
    SaveOperator saveOp = new SaveOperator(this, body);
    // and wrap it in a SaveTree
    SaveTree saveTree = new SaveTree(evalPath, saveOp, Type.SAVE, context, clearCache);
    /*
     * We do not switch modes or try to process the SaveRequest here; the
     * save tree is only returned.
     */
    return Type.SAVE_TREE.valueOf(saveTree);
  }

  /**
   * Evaluates the first argument only if the trap id of the active save request
   * starts with the given eval path.
   */
  private void evaluateSaveTargetIfInEvalPath(EvalPath evalPath, AppianScriptContext context, Tree[] body)
          throws ScriptException {
    // With no active save request, the target is not evaluated here. It is evaluated only when the
    // request's trap id starts with this call's eval path, meaning the request points at this call
    // or something beneath it.
    SaveRequest saveRequest = context.getSaveRequest();
    if (saveRequest != null) {
      if (((EvalPath) saveRequest.getTrapId()).startsWith(evalPath)) {
        // evaluates x when save(x,a) is called
        body[0].eval(evalPath, context);
      }
    }
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }

  /**
   * The save function cannot be evaluated with pre-evaluated parameters.
   */
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Always throws, because save needs its target as an unevaluated tree.
    throw new ParseTreeException("Cannot evaluate the 'save' function with pre-evaluated parameters");
  }

  @Override
  public LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    return new LiftedSave(this, body, withBindingId, loadBindingId);
  }

}
