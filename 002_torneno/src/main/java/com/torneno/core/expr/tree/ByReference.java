/*
 * Implements the byreference special function, which takes its single argument as an unevaluated
 * tree and turns it into a reference value instead of reading it. eval0 hands the raw argument
 * trees to referenceOf. referenceOf wraps a ReferableProvider tree together with the current
 * context into a ContextReference, evaluates a tree that is already a Reference, and rejects any
 * other tree. Deferring, evaluation with pre-evaluated values and lifting all throw, so the
 * function only works through tree-level evaluation.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.ReferableProvider;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.signal.Unsupported;
import com.torneno.core.expr.signal.UnsupportedSignalOperation;

/**
 * Function 'byReference' returns the particular reference to a variable.
 */
public class ByReference extends SpecialFunction implements Unsupported
{
  
  /**
   * Lower-case function name; the public no-argument constructor uses it both as the source token
   * text and to build the argument set.
   */
  public final static String FN_NAME = "byreference";
  public final static Id FN_ID = new Id(Domain.FN, FN_NAME);

  public ByReference() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }
  
  /**
   * Always starts with no lexical path or context, since deferring this function is not supported.
   */
  public ByReference(TokenText source, Id id, Args args) {
    super(null, null, source, id, args);
  }
  
  @Override
  protected Tree defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public Value eval0(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) throws ScriptException {
    // Arguments arrive as trees, not values, so a variable argument becomes a reference rather
    // than being read.
    return referenceOf(context, body, evalPath);
  }
  
  /**
   * Public and static, so a reference can be built from an argument array without an instance of
   * this function.
   */
  public static Value referenceOf(AppianScriptContext context, Tree[] body, EvalPath evalPath) throws ScriptException {
    // Exactly one argument is required; a count of 0 gives the "Too few" message and a count of 2
    // or more gives "Too many", both as a ParseTreeException.
    if (body.length != 1) throw new ParseTreeException(
        (1 < body.length)?
            "Too many parameters for byreference function; expected 1 parameters, but found " + body.length + " parameters."
            :
              "Too few parameters for byreference function; expected 1 parameters, but found " + body.length + " parameters."
        );
    final Tree treeToReference = body[0];
    ContextReference reference;
    if (treeToReference instanceof ReferableProvider) {
      ReferableProvider referableProvider = (ReferableProvider)treeToReference;
      // The reference pairs the provider with the context of this evaluation, so it is tied to
      // that context.
      reference = new ContextReference(referableProvider, context);
      
      return Type.CONTEXT_REFERENCE.valueOf(reference);
      
    } else if (treeToReference instanceof Reference) {
      Reference referenceToReference = (Reference) treeToReference; //Can only be instance of Reference based on the above if statement.
      // A tree that is already a Reference is evaluated as it is, and its result is returned as
      // the reference value.
      return referenceToReference.eval(evalPath, context);
    } else {
      throw new ParseTreeException( "Invalid context reference: " + treeToReference.getClass());
    }
  }
  
  @Override
  public Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) throws ScriptException {
    // Once arguments are evaluated to values the variable they came from is gone, so this path
    // always fails.
    throw new ParseTreeException("Cannot evaluate the 'byReference' function with pre-evaluated parameters");
  }
  
  @Override
  public boolean supportsReferences() {
    // Reports that this function accepts references as arguments.
    return true;
  }
  
  @Override
  protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    throw new UnsupportedSignalOperation(id);
  }
}
