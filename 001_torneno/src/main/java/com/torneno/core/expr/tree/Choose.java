/*
 * Implements choose, which evaluates its first argument as a one-based index and then evaluates
 * only the argument at that position, so the other choices never run. The factory and public
 * constructors build parse-tree nodes, and defer0 rebuilds the node with a lexical path and
 * context. eval0 wraps the work in reevaluation metrics and adds span and function details to any
 * error. eval00 checks the index, applies this node's cast type to the chosen child and evaluates
 * it. Calling the function with pre-evaluated values is rejected.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.util.StringInterner;

import java.util.Set;

/**
 * choose(index, choice1, choice2,...) is equivalent to the appian syntax string {choice1, choice2, ...}[index]. Only the
 * chosen argument is evaluated.
 */
public final class Choose extends PublicSpecialFunction implements SupportsProjection {
  public static final String FN_NAME = "choose";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Gives the parser a way to create empty or fully specified Choose nodes without calling the
   * constructors directly.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new Choose();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new Choose(source, id, args);
      }
    };
  }

  public Choose() {
    // With no source, the function name itself becomes the token text, and the argument list
    // starts empty.
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Choose(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private Choose(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected Choose(Choose copy, Type castType) {
    super(copy, castType);
  }

  private Choose(Choose copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Choose withChildren(Tree[] body) {
    return new Choose(this, body);
  }

  @Override
  public Choose withCastType(Type castType) {
    // Returns this node unchanged when the cast type already matches, so no copy is made.
    if (sameCastType(castType)) {
      return this;
    }
    return new Choose(this, castType);
  }

  @Override
  protected Choose defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Choose(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    ReevaluationMetrics rm = context.getExpressionEnvironment().getReevaluationMetrics();
    // The matching stop is in the finally block, so the metric is closed even when evaluation
    // throws.
    rm.start(ReevaluationMetrics.Kind.FUNCTION, FN_NAME);
    try {
      return eval00(evalPath, context, body);
    } catch (ExpressionRuntimeException ere) {
      // Runtime errors keep their type but gain this node's span and the function name; any other
      // exception is wrapped the same way below.
      throw ere.inSpan(this).inFunction(new Id(FN_NAME));
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(new Id(FN_NAME));
    } finally {
      rm.stop(ReevaluationMetrics.Kind.FUNCTION, FN_NAME);
    }
  }

  private Value eval00(EvalPath evalPath, AppianScriptContext context, Tree[] args) throws ScriptException {
    // At least two arguments are needed, the index and one choice; there is no practical upper
    // limit.
    ParameterCountException.checkBackwardsCompatible(args, 2, Integer.MAX_VALUE);
    Type outputType = getCastType();

    ReevaluationMetrics rm = context.getExpressionEnvironment().getReevaluationMetrics();

    /* Evaluate the index. */
    Value indexValue;
    rm.startParam(0, null);
    try {
      // The index is evaluated at path position 0, inside its own parameter metric.
      indexValue = args[0].eval(evalPath.addPosition(0), context);
    } finally {
      rm.stopParam(0, null);
    }
    if (indexValue == null) {
      throw new NullPointerException("Choose index cannot be null.");
    }
    indexValue = indexValue.dereference();
    if (indexValue.isNull()) {
      // A null value of the deferred type means the index is a partial function, which gets a
      // distinct error.
      if (Type.DEFERRED.equals(indexValue.getType())) {
        throw new FunctionException("Choose does not support partial function evaluation.");
      } else {
        throw new NullPointerException("Choose index cannot be null.");
      }
    }

    // the index must be a single value
    if (indexValue.getType().isListType() && indexValue.getLength() > 1) {
      throw new FunctionException("Choose index cannot be list.");
    }
    // The cast to integer uses the session; a null result is reported in the same way as a null
    // index.
    Integer indexInteger = Type.INTEGER.castStorage(indexValue, context.getSession());
    if (indexInteger == null) {
      throw new NullPointerException("Choose index cannot be null.");
    }
    int index = indexInteger;
    if (index < 1) {
      throw new FunctionException("Choose index (" + index + ") is invalid; must be at least one.");
    }
    // Valid indexes run from 1 to the number of choices: for choose(2, "a", "b"), args.length is
    // 3, so 2 is accepted and 3 fails because it is greater than 2.
    if (index > args.length - 1) {
      throw new FunctionException("Choose index (" + index + ") is invalid; must be no more than the number of supplied choices (" + (args.length - 1) + ").");
    }

    /* Find the chosen argument, evaluate it, and return its value. */
    rm.start(ReevaluationMetrics.Kind.BODY, StringInterner.get(index));
    try {
      // Choice k sits at args[k] because args[0] holds the index itself.
      Tree choice = args[index];
      // The cast type goes to the chosen child instead of the result, and its eval path position
      // matches its argument slot.
      return choice.withCastType(outputType).eval(evalPath.addPosition(index), context);

    } finally {
      rm.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] args) {
    // Choose needs its unevaluated trees so it can run only one branch, so an array of values it
    // cannot use is refused.
    throw new FunctionException("Choose function cannot be invoked directly");
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
