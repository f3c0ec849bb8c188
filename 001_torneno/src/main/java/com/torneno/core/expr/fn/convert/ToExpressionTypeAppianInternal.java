/*
 * Special function that receives its argument as an unevaluated parse tree rather than a value.
 * eval0 takes that tree's string form, passes it through the strict expression transformer's
 * toRetrievedForm, and returns it as an EXPRESSION value; with no argument it returns a null
 * expression. SpecialFactory creates instances for the expression machinery. withChildren,
 * withCastType and defer0 each build a new instance that keeps the source, id and args, with
 * defer0 also binding the lexical eval path and context. The pre-evaluated eval path always
 * throws, because the function needs the tree itself.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

public class ToExpressionTypeAppianInternal extends PublicSpecialFunction {
  public static final String FN_NAME = "toExpressionType_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * One factory method builds the default instance; the other binds a parsed source, id and args.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      public SpecialFunction newInstance() {
        return new ToExpressionTypeAppianInternal();
      }
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new ToExpressionTypeAppianInternal(source, id, args);
      }
    };
  }
    
  /**
   * Uses the function's own name as both source text and id.
   */
  public ToExpressionTypeAppianInternal() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public ToExpressionTypeAppianInternal(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  /**
   * The public constructors pass null for the lexical path and context; only defer0 supplies real
   * ones.
   */
  private ToExpressionTypeAppianInternal(
      EvalPath lexicalEvalPath, 
      AppianScriptContext lexicalContext, 
      TokenText source,
      Id id, 
      Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected ToExpressionTypeAppianInternal(ToExpressionTypeAppianInternal copy, Type castType) {
    super(copy, castType);
  }

  private ToExpressionTypeAppianInternal(ToExpressionTypeAppianInternal copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public ToExpressionTypeAppianInternal withChildren(Tree[] body) {
    return new ToExpressionTypeAppianInternal(this, body);
  }

  @Override
  public ToExpressionTypeAppianInternal withCastType(Type castType) {
    // Returns the same instance when the cast type is unchanged, avoiding a copy.
    if (sameCastType(castType))
      return this;

    return new ToExpressionTypeAppianInternal(this, castType);
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    // Reports NON_IO_BOUND, matching the calculated category below, since evaluation only
    // transforms text.
    return ResourceBoundCategory.NON_IO_BOUND;
  }

  @Override
  protected ResourceBoundCategory calculateResourceBoundCategory() {
    return ResourceBoundCategory.NON_IO_BOUND;
  }

  @Override
  public boolean hideFromTrace() {
    return false;
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Accept either zero or one argument for backwards compatibility.
    ParameterCountException.checkBackwardsCompatible(body, 0, 1); 
    String expr;
    // Zero arguments give a null expression value, while one argument is kept as text.
    if (body.length == 0) {
      expr = null;
    } else {
      // Uses the argument tree's string form, not its evaluated value.
      expr = body[0].toString();
      expr = context.getExpressionEnvironment().getStrictExpressionTransformer().toRetrievedForm(expr, null);
    }
    return Type.EXPRESSION.valueOf(expr);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Rejects pre-evaluated arguments, because the argument's value cannot be turned back into its
    // source form.
    throw new ParseTreeException("Cannot evaluate the '" + FN_NAME +
      "' function with pre-evaluated parameters").inSpan(this).inFunction(FN_ID);
  }
  
  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Same source, id and args, now bound to the given lexical eval path and context.
    return new ToExpressionTypeAppianInternal(lexicalEvalPath, lexicalContext, source, id, args);
  }
  
}
