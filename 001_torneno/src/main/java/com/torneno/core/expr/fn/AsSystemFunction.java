package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.monitoring.ReevaluationMetrics;

public class AsSystemFunction extends PublicSpecialFunction {
  public static final String FN_NAME = "asSystem_appian_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      public SpecialFunction newInstance() {
        return new AsSystemFunction();
      }

      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        // Instances made by the factory have no lexical eval path or context.
        return new AsSystemFunction(null, null, source, id, args);
      }
    };
  }

  public AsSystemFunction() {
    this(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName()));
  }

  public AsSystemFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Create copy with casting applied.
   *
   * @param copy     instance to copy
   * @param castType target type to cast instance
   */
  protected AsSystemFunction(SpecialFunction copy, Type castType) {
    super(copy, castType);
  }

  private AsSystemFunction(AsSystemFunction copy, Tree[] tree) {
    super(copy, tree);
  }

  public AsSystemFunction withChildren(Tree[] tree) {
    return new AsSystemFunction(this, tree);
  }

  public Tree withCastType(Type type) {
    if (sameCastType(type)) {
      return this;
    } else {
      return new AsSystemFunction(this, type);
    }
  }

  /**
   * @param evalPath       the evalPath to pass to the body being evaluated.
   * @param context        Appian script context
   * @param body EvalTree of this function
   *
   * @return the Value that results from evaluating the body.
   *
   */
  public Value eval0(EvalPath evalPath,  AppianScriptContext context, Tree[] body) {
    // Exactly one argument, the body, is accepted.
    ParameterCountException.checkBackwardsCompatible(body, 1, 1);
    ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
    final ReevaluationMetrics reevaluationMetrics = expressionEnvironment.getReevaluationMetrics();
    // The start is paired with the stop in finally, so the metric closes even when the toggle
    // check or the body throws. A wrong argument count fails above, before start, and records
    // nothing.
    reevaluationMetrics.start(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
    try {
      // The toggle is read on every evaluation, not at construction. The IllegalStateException
      // thrown here is caught below and rewrapped as an ExpressionRuntimeException.
      if (!expressionEnvironment.getEvaluatorFeatureTogglesProvider()
          .getFeatureToggles()
          .enableAppianEngineeringFeatures()
      ) {
        throw new IllegalStateException("Function " + FN_ID + " is not available");
      }

      // Only the body is evaluated with the path returned by insideSystemRule(true). The caller's
      // evalPath is still the one passed in.
      EvalPath effectiveEvalPath = evalPath.insideSystemRule(true);
      return body[0].eval(effectiveEvalPath, context);
    } catch (ExpressionRuntimeException ere) {
      throw ere.inSpan(this).inFunction(FN_ID);
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(FN_ID);
    }
    finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
    }
  }

  /**
   * The body has to reach eval0 as an unevaluated tree, so this value-based entry always throws.
   */
  protected Value eval(EvalPath evalPath,AppianScriptContext context, Value[] body) throws ScriptException {
    throw new FunctionException("AsSystemFunction cannot be invoked directly");
  }

  /**
   * Creates a copy of this function bound to the given lexical eval path and context.
   *
   * @param lexicalEvalPath lexical EvalPath to bind
   * @param lexicalContext  lexical AppianScriptContext to bind
   * @return a new Tree bound to the lexical eval path and context
   */
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new AsSystemFunction(lexicalEvalPath, lexicalContext, this.source, this.id, this.args);
  }
}
