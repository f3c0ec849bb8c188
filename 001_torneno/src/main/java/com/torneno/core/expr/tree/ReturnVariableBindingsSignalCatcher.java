/*
 * Evaluates its single argument tree and turns a ReturnVariableBindingsSignal thrown during that
 * evaluation into the function's result, returning the variable bindings the signal carries. Any
 * other exception has its cause chain searched for such a signal; if none is found, a map holding
 * an "error" message is returned instead. If the argument evaluates without throwing, the result
 * is a null value. The copy constructors back withChildren, withCastType and defer0, and the
 * factory creates instances, while evaluation from pre-evaluated values always throws.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ReturnVariableBindingsSignal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentImmutableDictionary;

public class ReturnVariableBindingsSignalCatcher extends SpecialFunction {

  public static final String FN_NAME = "returnVariableBindingsSignalCatcher";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public ReturnVariableBindingsSignalCatcher() {
    // The no-argument form uses FN_NAME both as the source text and as the name given to Args, and
    // has no lexical path or context.
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public ReturnVariableBindingsSignalCatcher(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  public ReturnVariableBindingsSignalCatcher(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected ReturnVariableBindingsSignalCatcher(final SpecialFunction copy, final Type castType) {
    super(copy, castType);
  }

  private ReturnVariableBindingsSignalCatcher(final ReturnVariableBindingsSignalCatcher copy, final Tree[] body) {
    super(copy, body);
  }

  @Override
  public ReturnVariableBindingsSignalCatcher withChildren(Tree[] body) {
    return new ReturnVariableBindingsSignalCatcher(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returns this same instance when the cast type is unchanged, so no copy is built.
    if (sameCastType(castType)) {
      return this;
    }
    return new ReturnVariableBindingsSignalCatcher(this, castType);
  }

  public static SpecialFactory getSpecialFactory(){
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new ReturnVariableBindingsSignalCatcher();
      }

      @Override
      public SpecialFunction newInstance(
          TokenText source, Id id, Args args) {
        return new ReturnVariableBindingsSignalCatcher(source, id, args);
      }
    };
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds the node with the given lexical path and context while keeping its source, id and
    // args.
    return new ReturnVariableBindingsSignalCatcher(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Function to take its parameter and evaluate it, catching the ReturnVariableBindingsSignal
   * Exception that may be thrown, and return its value.
   */
  @Override
  public final Value eval0(final EvalPath evalPath, final AppianScriptContext context, Tree[] body) {
    // Exactly one argument is accepted; zero or several fail here before anything is evaluated.
    if (body.length != 1) {
      throw new ParseTreeException("Expected 1 parameter for returnVariableBindingsSignalCatcher, but found " + body.length + " parameters.");
    } else {
      try {
        // The argument is evaluated at child position 0, and its normal result is discarded.
        body[0].eval(evalPath.addPosition(0), context);
      } catch (ReturnVariableBindingsSignal variableBindingsSignal) {
        return variableBindingsSignal.getVariableBindings();
      } catch (Exception e) {
        // A signal wrapped inside another exception is still recovered here, because getResultsMap
        // walks the cause chain.
        return getResultsMap(e);
      }
    }
    // Reached only when the argument evaluated without throwing.
    return Type.NULL.nullValue();
  }

  //Try to recursively extract the ReturnVariableBindingsSignal in e's cause chain
  //If unsuccessful, return a map with error set to the message of e's cause, or of e if it has none.
  Value getResultsMap(Exception e) {
    Throwable exception = e;
    // The walk starts at e itself and follows getCause until the chain ends.
    while (exception != null) {
      if (exception instanceof ReturnVariableBindingsSignal) {
        return ((ReturnVariableBindingsSignal) exception).getVariableBindings();
      }
      exception = exception.getCause();
    }
    // Only the direct cause is used, not the deepest one: an exception "outer" caused by "inner"
    // caused by "root" yields a map whose "error" is "inner".
    Throwable topLevelCause = e.getCause();
    return Type.MAP.valueOf(FluentImmutableDictionary.create().put("error", Type.STRING.valueOf(topLevelCause == null ? e.getLocalizedMessage() : topLevelCause.getLocalizedMessage())).toImmutableDictionary());
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // This path always throws, so the function can only run on unevaluated argument trees.
    throw new ParseTreeException("Cannot evaluate the 'returnVariableBindingsSignalCatcher' function with pre-evaluated parameters");
  }
}
