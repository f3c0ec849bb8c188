/*
 * Implements the choose special function: the first argument is an index, and only the argument at
 * that 1-based position among the rest is evaluated and returned. Arguments arrive as unevaluated
 * trees, so the branches that are not picked are never evaluated. eval0 wraps the work in
 * reevaluation metrics and turns any failure into an ExpressionRuntimeException tagged with this
 * node and the function name. eval00 checks the argument count, evaluates and validates the index,
 * then evaluates the chosen branch. Calling it with pre-evaluated values always fails.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;

import java.lang.reflect.Array;

public final class Choose extends SpecialFunction implements Constants, SupportsProjection {

  public static final String FN_NAME = "choose";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public Choose() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Choose(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }
  
  private Choose(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected Choose defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Choose(lexicalEvalPath, lexicalContext, source, id, args);
  }
  
  @Override
  public Value eval0(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) {
    // Paired with stop in the finally block, so the metric is closed even when evaluation throws.
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.FUNCTION, FN_NAME);
    try {
      return eval00(evalPath, context, body);
    } catch (ExpressionRuntimeException ere) {
      // Errors that are already ExpressionRuntimeException only get the span and function
      // attached; any other exception is wrapped first.
      throw ere.inSpan(this).inFunction(new Id(FN_NAME));
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(new Id(FN_NAME));
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.FUNCTION, FN_NAME);
    }
  }
  
  private Value eval00(EvalPath evalPath, AppianScriptContext context, Tree[] args) throws ScriptException {
    
    // At least two arguments are needed: the index plus one choice.
    ParameterCountException.checkBackwardsCompatible(args, 2, Integer.MAX_VALUE);
    
    Type outputType = getCastType();
    
    Value indexValue;
    // The index evaluation is recorded as parameter 0 in the metrics.
    ReevaluationMetrics.startParam(0, null);
    try {
      // The index is evaluated with position 0 appended to the eval path; the chosen branch later
      // uses its own index as its position.
      indexValue = args[0].eval(evalPath.addPosition(0), context);
    } finally {
      ReevaluationMetrics.stopParam(0, null);
    }
    
    if (indexValue == null) {
      throw new NullPointerException("Choose index cannot be null.");
    }
    
    // Dereferenced, so a reference is checked and cast by the value it points to.
    indexValue = indexValue.dereference();
    if (indexValue.isNull()) {
      // A null of type DEFERRED gets a more informative error than a plain null index.
      if(Type.DEFERRED.equals(indexValue.getType())) {
        throw new FunctionException("Choose does not support partial function evaluation.");
      }
      throw new NullPointerException("Choose index cannot be null.");
    }
    else if(indexValue.getType().isListType() && Array.getLength(indexValue.getValue())>1) {
      throw new FunctionException("Choose index cannot be list.");
    }
    Integer indexInteger = Type.INTEGER.castStorage(indexValue, context.getSession());
    // A value that casts to a null integer is reported the same way as a null index.
    if(indexInteger == null) {
      throw new NullPointerException("Choose index cannot be null.");
    }
    int index = indexInteger;
    // The valid range is 1 to args.length - 1; for choose(i, a, b, c) args has length 4, so i must
    // be 1 to 3, and i = 2 evaluates b.
    if (index < 1) {
      throw new FunctionException("Choose index (" + index + ") is invalid; must be at least one.");
    }
    if (index > args.length - 1) {
      throw new FunctionException("Choose index (" + index + ") is invalid; must be no more than the number of supplied choices (" + (args.length - 1) + ").");  
    }
    
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY, String.valueOf(index));
    try {
      Tree choice = args[index];
      // The branch gets this node's cast type before it is evaluated.
      choice.setCastType(outputType);
      return choice.eval(evalPath.addPosition(index), context);      
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }
  
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] args) {
    // Choosing depends on evaluating only one argument, which pre-evaluated values cannot provide.
    throw new FunctionException("Choose function cannot be invoked directly");
  }

}
