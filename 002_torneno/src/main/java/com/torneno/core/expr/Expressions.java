package com.torneno.core.expr;

import com.torneno.core.API;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Methods for evaluating and optionally casting Expression functions to some type.
 */
public final class Expressions {
  private Expressions() {
    // Prevent Instantiation
  }

  private static final Logger LOG = Logger.getLogger(Expressions.class);
 
  /**
   * Creates a {@link Function} that will parse and evaluate an expression. The returned {@link Function} 
   * {@code .apply((String)expression)} method is allowed to throw {@link ExpressionRuntimeException}
   * 
   * @param scriptCtx A script context to use when evaluating the expression.
   * @return a {@link Function} that takes an expression {@link String} as input and returns a {@link Value} 
   * that is the result of evaluating the expression.
   */
  public static Function<String, Value<?>> eval(final AppianScriptContext scriptCtx) {
    // Parsing happens inside apply, so each call re-parses its expression and parse errors surface
    // only when the function is applied. Both parse and evaluation failures are wrapped in the
    // unchecked ExpressionRuntimeException, because a Guava Function cannot declare checked
    // exceptions.
    return new Function<String, Value<?>>() {
      @Override
      public Value<?> apply(String expression) {
        Parse compiledExpr;
        try {
          compiledExpr = com.torneno.core.expr.ParseFactory.create(expression);
        } catch (ScriptException e) {
          throw new ExpressionRuntimeException(e, String.format("Could not parse the expression \"%s\".", expression));
        }
        
        try {
          return compiledExpr.eval(scriptCtx);
        } catch (Exception e) {
          // The message names the bindings and their simple class name, so a failure can be traced
          // to the context it was evaluated against.
          String msg = String.format("An error occurred while trying to evaluate the expression \"%s\" using \"%s (%s)\" as the context.", expression, scriptCtx.getBindings(), scriptCtx.getBindings().getClass().getSimpleName());
          throw new ExpressionRuntimeException(e, msg);
        }
      }
    };
  }
  
  /**
   * Creates a {@link Function} that, when applied to a {@link Value}, performs a 
   * type cast on that {@link Value}, producing a new {@link Value} or throwing 
   * {@link ExpressionRuntimeException} if the cast fails.
   * 
   * @param targetType The {@link Type} to which to cast an input in the resulting {@link Function}.
   * @param session Used to determine whose locale to use for to casting.
   * @return a function that takes a {@link Value} as input and returns a {@link Value} the result of casting the input.
   */
  public static <T> Function<Value<?>, Value<T>> cast(final Type<T> targetType, final Session session) {
    // The session is captured when the function is created and is used for every cast, since it
    // decides whose locale applies.
    return new Function<Value<?>, Value<T>>() {
      @Override
      public Value<T> apply(Value<?> input) {
        try {
          return targetType.cast(input, session);
        } catch (Exception e) {
          String msg = String.format("An error occurred while trying to cast the value [%s] to the type \"%s\".", input, targetType);
          throw new ExpressionRuntimeException(e, msg);
        }
      }
    };
  }
  
  /**
   * Creates a {@link Function} that takes an expression as input and returns a {@link Value} that is the 
   * result of evaluating and casting the expression to a {@link Type}.
   * 
   * @param scriptCtx Used to determine the context in which to evaluation the expression.
   * @param targetType The {@link Type} to which to cast the result of the expression.
   * @see {@link #eval}. The returned function is allowed to throw {@link ExpressionRuntimeException}.
   */
  public static <T> Function<String, Value<T>> evalAndCast(final AppianScriptContext scriptCtx, Type<T> targetType) {
    // Functions.compose applies its second argument first, so this evaluates and then casts. The
    // session comes from scriptCtx when the function is built.
    return Functions.compose(Expressions.<T>cast(targetType, scriptCtx.getSession()), Expressions.eval(scriptCtx));
  }
  
  /**
   * Creates a {@link Function} that takes an expression as input and returns a {@link String} that is the 
   * result of evaluating, casting, and then grabbing the primitive {@link String} value from the expression.
   * 
   * @param scriptCtx Used to determine the context in which to evaluation the expression.
   * @see {@link #eval}. The returned function is allowed to throw {@link ExpressionRuntimeException}.
   */
  public static Function<String, String> evalAndCastToString(AppianScriptContext scriptCtx) {
    // Applied innermost first: evaluate, cast to STRING, then take the primitive String out of the
    // resulting Value.
    return Functions.compose(Value.selectValueFunction(), 
            Functions.compose(Expressions.<String>cast(Type.STRING, scriptCtx.getSession()), 
                    eval(scriptCtx)));
  }
  
  /**
   * Creates a {@link Function} that takes an expression as input and returns a {@link TypedValue} that is the 
   * result of evaluating and converting the expression to a {@link TypedValue}.
   * 
   * @param scriptCtx  Used to determine the context in which to evaluation the expression.
   * @see {@link #eval}. The returned function is allowed to throw {@link ExpressionRuntimeException}.
   */
  public static Function<String, TypedValue> evalToTv(AppianScriptContext scriptCtx) {
    // The core Value from eval is converted to a TypedValue without any cast.
    return Functions.compose(API.<Value<?>>fromCore(), eval(scriptCtx));
  }
  
  /**
   * Creates a {@link Function} that takes an expression as input and evaluates that expression, casts it
   * to the specified type, and converts the result to a {@link TypedValue}. 
   * 
   * @param scriptCtx Used to determine the context in which to evaluation the expression.
   * @param targetType The {@link Type} to which to cast the result of the expression.
   * @see {@link #eval}. The returned function is allowed to throw {@link ExpressionRuntimeException}.
   */
  public static Function<String, TypedValue> evalAndCastToTv(AppianScriptContext scriptCtx, Type<?> targetType) {
    return Functions.compose(API.<Value<?>>fromCore(), evalAndCast(scriptCtx, targetType));
  }
  
  /**
   * Creates a {@link Function} that takes an expression as input and evaluates that expression, casts it
   * to the specified type (identified by {@code targetDatatypeId}), and converts the result to a 
   * {@link TypedValue}. 
   * 
   * @param scriptCtx Used to determine the context in which to evaluation the expression.
   * @param targetDatatypeId The ID of the type to which to cast the result of the expression
   * @see {@link #eval}. The returned function is allowed to throw {@link ExpressionRuntimeException}.
   */
  public static Function<String, TypedValue> evalAndCastToTv(AppianScriptContext scriptCtx, Long targetDatatypeId) {
    return Functions.compose(API.<Value<?>>fromCore(), Expressions.evalAndCast(scriptCtx, getType(targetDatatypeId)));
  }
  
  /**
   * Returns a Function that evals and casts the given {@code expression} based on a AppianScriptContext.
   * @param targetTypeId the datatype ID to cast the result of {@code expression} to.
   * @param expression the expression itself.
   */
  public static Function<AppianScriptContext, Value<?>> evalAndCastByContext(Long targetTypeId, String expression) {
    return new EvalAndCastByContext(targetTypeId, expression);
  }
  
  /**
   * Parses the expression and resolves the target type once, at construction. The same instance
   * can then be applied to many contexts, and each application casts with that context's session.
   */
  private static class EvalAndCastByContext implements Function<AppianScriptContext, Value<?>> {
    private final Type<?> targetType;
    private final Parse compiledExpr;
    
    public EvalAndCastByContext(Long targetTypeId, String expr) {
      targetType = getType(targetTypeId);
      try {
        // A parse error is thrown here, when the function is created, not later in apply.
        compiledExpr = com.torneno.core.expr.ParseFactory.create(expr);
      } catch (ScriptException e) {
        throw new ExpressionRuntimeException(e, String.format("Could not parse the expression \"%s\".", expr));
      }
    }
    
    @Override
    public Value<?> apply(AppianScriptContext input) {
      // exprOutput is kept outside the try blocks so a cast failure can report what the evaluation
      // produced.
      Value<?> exprOutput = null;
      Value<?> castOutput = null;
      
      try {
        exprOutput = compiledExpr.eval(input);
      } catch (Exception e) {
        String msg = String.format("An error occurred while trying to evaluate the expression \"%s\" using \"%s (%s)\" as the context.", getExprStr(), input.getBindings(), input.getBindings().getClass().getSimpleName());
        throw new ExpressionRuntimeException(e, msg);
      }
      
      try {
        castOutput = targetType.cast(exprOutput, input.getSession());
      } catch (Exception e) {
        String msg = String.format("The evaluation of the expression \"%s\" using \"%s (%s)\" as the context yielded \"%s\". An error occurred while trying to cast that result to a %s.", 
                getExprStr(), 
                input.getBindings(), 
                input.getBindings().getClass().getSimpleName(),
                exprOutput,
                targetType);
        throw new ExpressionRuntimeException(e, msg);
      }
      
      // The guard avoids formatting the message, which stringifies the bindings and both values,
      // when debug logging is off.
      if (LOG.isDebugEnabled()) {
        AppianBindings bindings = input.getBindings();
        String msg = String.format("The evaluation of the expression \"%s\" using \"%s (%s)\" as the context yielded \"%s\". Casting that result to a %s yielded \"%s\".",
                getExprStr(),
                bindings,
                bindings.getClass().getSimpleName(),
                exprOutput,
                targetType,
                castOutput);
        LOG.debug(msg);
      }
      
      return castOutput;
    }
    
    private String getExprStr() {
      // Messages show the parse tree's string form, which need not match the caller's original
      // text character for character.
      return compiledExpr.getParseTree().toString();
    }
  }

  /**
   * Returns a {@link Function} that can safely attempt to eval and cast an expression based on some context.
   * If a {@link ExpressionRuntimeException} was thrown, this function will catch it and return a {@link EvalResult}
   * containing the exception as a error.
   * 
   * @param targetTypeId the ID of the type to cast the result of the expression to.
   * @param expression the actual expression that will be evaluated.
   * @see {@link #eval}. The returned function is <b>NOT</b> allowed to throw {@link ExpressionRuntimeException}.
   */
  public static Function<AppianScriptContext, EvalResult> evalAndCastSafeByContext(
          final Long targetTypeId, final String expression) {
    return new EvalAndCastSafeByContext(targetTypeId, expression);
  }
  
  /**
   * Only failures during apply are turned into an EvalResult. A parse failure still throws from
   * the constructor, and so from evalAndCastSafeByContext itself.
   */
  private static class EvalAndCastSafeByContext implements Function<AppianScriptContext, EvalResult> {
    private final EvalAndCastByContext eval;
    
    public EvalAndCastSafeByContext(Long targetTypeId, String castingExpression) {
      eval = new EvalAndCastByContext(targetTypeId, castingExpression);
    }

    @Override
    public EvalResult apply(AppianScriptContext input) {
      try {
        return new EvalResult(eval.apply(input));
      } catch (ExpressionRuntimeException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(e, e);
        }
        
        return new EvalResult(e);
      }
    }
  }
  
  /**
   * class representing the result of an eval operation
   * used to either hold a result value of an exception
   * thrown during an eval operation so that it can be
   * handled in further levels of abstraction
   * itself does not encode anything about eval logic
   */
  public static class EvalResult {
    /**
     * Each constructor sets exactly one field and leaves the other null. A successful result may
     * still hold a null Value, so success should be checked with getException() == null.
     */
    private final Value<?> result;
    private final ExpressionRuntimeException error;
    
    public EvalResult(Value<?> result) {
      this.result = result;
      this.error = null;
    }
    
    public EvalResult(ExpressionRuntimeException error) {
      this.result = null;
      this.error = error;
    }
    
    public Value<?> getResult() {
      return result;
    }
    
    public ExpressionRuntimeException getException() {
      return error;
    }
    
    @Override
    public String toString() {
      Objects.ToStringHelper tsh = Objects.toStringHelper(this);
      // Success or failure is decided by whether error is null, matching the rule above.
      if (error == null) {
        tsh.add("result", result);
      } else {
        tsh.add("error", error);
      }
      return tsh.toString();
    }
    
    /**
     * For a failed result this yields null, because the result field is then unset.
     */
    public static final Function<EvalResult, Value<?>> selectValue = new Function<Expressions.EvalResult, Value<?>>() {
      @Override
      public Value<?> apply(EvalResult input) {
        return input.getResult();
      }
    };

    public static final Function<EvalResult, ExpressionRuntimeException> selectException = new Function<Expressions.EvalResult, ExpressionRuntimeException>() {
      @Override
      public ExpressionRuntimeException apply(EvalResult input) {
        return input.getException();
      }
    };
  }
  
  /**
   * Eg, {a:b,c:d,e:f}
   */
  public static String toDictionaryLiteralExpression(Map<String, String> map) {
    // Keys and values are appended verbatim, with no quoting or escaping, in the map's iteration
    // order. For example, {a=1, b=2} gives "{a:1,b:2}" and an empty map gives "{}".
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    Set<java.util.Map.Entry<String, String>> entrySet = map.entrySet();
    Iterator<java.util.Map.Entry<String,String>> it = entrySet.iterator();
    boolean goon = it.hasNext();
    while (goon) {
      java.util.Map.Entry<String,String> next = it.next();
      sb.append(next.getKey()).append(":").append(next.getValue());
      // A comma is added only when another entry follows, so there is never a trailing separator.
      goon = it.hasNext();
      if (goon) {
        sb.append(",");
      }
    }
    sb.append("}");
    return sb.toString();
  }

  /*
   * Resolves the type with the given ID.
   */
  private static final Type<?> getType(Long targetTypeId) {
    return Type.getType(targetTypeId);
  }
}
