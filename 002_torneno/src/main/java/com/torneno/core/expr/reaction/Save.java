/*
 * The save function is a special function that takes its two arguments, target and value, as
 * unevaluated trees. eval0 checks the count and evaluates the target only when the pending save
 * request's trap path starts with this call's path. It registers the deferred target with the
 * signal registry when there is one, then wraps the arguments in a SaveOperator inside a SaveTree
 * and returns that as a REACTION_TREE value. The clear-cache flag starts true and is carried into
 * deferred copies.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedSave;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.signal.SignalRegistry;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.expr.tree.SpecialFunction;

/**
 * The save function. Takes exactly two parameters, the save target and the value to save, and yields
 * a reaction tree that performs the save when activated.
 */
public class Save extends SpecialFunction implements InformsClearObjectCache
{
  public final static String FN_NAME = "save";
  public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Binding id under which createSaveContext stores the saved value; SaveOperator turns an
   * unresolved reference to it in a save target into a dedicated error.
   */
  public static final Id SAVE_VALUE = new Id(Domain.SAVE, "value");

  /**
   * Only defer0 assigns this field, copying from getClearObjectCache, so a subclass that overrides
   * the getter still passes its answer on.
   */
  private boolean clearObjectCache = true;

  public Save()
  {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Save(TokenText source, Id id, Args args)
  {
    this(null, null, source, id, args);
  }

  private Save(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args)
  {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected Save defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext)
  {
    // The copy is always a plain Save, even when this is a subclass, so copying the flag through
    // getClearObjectCache is what keeps a subclass's false value in deferred copies.
    Save deferred = new Save(lexicalEvalPath, lexicalContext, source, id, args);
    deferred.clearObjectCache = getClearObjectCache();
    return deferred;
  }

  @Override
  public boolean getClearObjectCache()
  {
    return clearObjectCache;
  }

  public Id getFunctionId()
  {
    return FN_ID;
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException
  {
    try
    {
      // Both bounds are 2; a wrong count is rethrown marked with this call's span and the id from
      // getFunctionId.
      ParameterCountException.check(body, 2, 2);
    }
    catch (ParameterCountException e)
    {
      throw e.inSpan(this).inFunction(getFunctionId());
    }

    boolean clearCache = getClearObjectCache();
    // Evaluating the target here lets a pending save request aimed at this path, or at a path
    // below it, be reached.
    evaluateSaveTargetIfInEvalPath(evalPath, context, body);
    SignalRegistry signalRegistry = context.getSignalRegistry();
    if (signalRegistry != null)
    {
      // Registers the target deferred to this evaluation path and context, keeping its cast type.
      signalRegistry.registerReactionContainer(evalPath, body[0].defer(evalPath, context, body[0].getCastType()));
    }
    SaveOperator saveOp = new SaveOperator(this, body);
    ReactionTree reactionTree = new SaveTree(evalPath, context, saveOp, Type.SAVE, clearCache);

    return Type.REACTION_TREE.valueOf(reactionTree);
  }

  private void evaluateSaveTargetIfInEvalPath(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException
  {
    SaveRequest saveRequest = context.getSaveRequest();
    // The trap id is cast to EvalPath; the target is evaluated only when that path starts with the
    // current one.
    if (saveRequest != null && ((EvalPath) saveRequest.getTrapId()).startsWith(evalPath))
    {
      body[0].eval(evalPath, context);
    }
  }

  @Override
  public boolean supportsReferences()
  {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException
  {
    // The save arguments must stay unevaluated trees, so pre-evaluated parameters are rejected.
    throw new ParseTreeException("Cannot evaluate the 'save' function with pre-evaluated parameters");
  }

  @Override
  public LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId)
  {
    // Lifting produces a LiftedSave over the already lifted body with both binding ids.
    return new LiftedSave(this, body, withBindingId, loadBindingId);
  }
}
