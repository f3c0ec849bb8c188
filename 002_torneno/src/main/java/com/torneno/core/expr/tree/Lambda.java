package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tree node for the -> lambda syntax.  Its evaluation results in
 * a lambda ID reference by which the lambda function can be evaluated.
 */
public class Lambda extends Variable {

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "MS_SHOULD_BE_FINAL", justification = "Functionality is fine. Flag used for tests only.")
  public static boolean LAMDA_SYNTAX_ENABLED = false;

  @VisibleForTesting
  static final AtomicInteger lambdaId = new AtomicInteger(0);

  private Tree lambda;
  private String[] lambdaArguments;

  public Lambda(TokenText source, Id id, Tree lambda, String... lambdaArguments) {
    super(source, id);
    // Building this node throws unless the static flag is set, so the -> syntax is rejected by
    // default.
    if (!LAMDA_SYNTAX_ENABLED) {
      throw new UnsupportedOperationException("Unrecognized syntax: ->");
    }
    this.lambda = lambda;
    this.lambdaArguments = lambdaArguments;
  }

  public Lambda(TokenText source, Id id, Tree lambda, List<String> lambdaArguments) {
    this(source, id, lambda, lambdaArguments.toArray(new String[lambdaArguments.size()]));
  }

  public Tree getLambda() {
    return lambda;
  }

  /**
   * Generates a new lambda ID, for unique identification of lambda functions.  The new ID
   * is of domain {@link Domain#LAMBDA}.
   *
   * The ID is a unique integer; the counter restarts from 1 when it overflows.
   * @return the new lambda ID
   */
  public static Id generateId() {
    int id = lambdaId.addAndGet(1);

    // addAndGet wraps past Integer.MAX_VALUE to a negative value. Inside the lock it increments
    // once more, and if the result is still negative it resets to 0 and returns 1. For example,
    // after 2147483647 the next ID issued is 1.
    if (id < 0) {
      synchronized (lambdaId) {
        id = lambdaId.addAndGet(1);
        if (id < 0){
          lambdaId.set(0);
          id = lambdaId.addAndGet(1);
        }
      }
    }
    return new Id(Domain.LAMBDA, String.valueOf(id));
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Id id = getId();
    // Each evaluation registers the lambda under this node's ID with no parameter types, and
    // returns a reference to it rather than a computed value.
    Rule rule = Rule.RuleBuilder.buildLambda(id, lambda, lambdaArguments, null);
    context.registerLambda(id, new LambdaEvaluable(evalPath, context, rule, getLetBinding()));
    return Type.ID_REFERENCE.valueOf(id);
  }
}
