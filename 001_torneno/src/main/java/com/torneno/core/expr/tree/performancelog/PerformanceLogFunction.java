/*
 * Times how long the last argument of a plog call takes to evaluate and reports the result as a
 * row to a shared handler. All arguments before the last are evaluated first and joined into a
 * context string, each one prefixed by '/'. That string is passed to the eval path's
 * appendPerformanceLogContext, and the logged context is read back from the resulting path. When
 * the plog logger has info level off, only the last argument is evaluated and nothing is recorded.
 * Rows go through a static handler that is fetched from the evaluation environment on first use
 * unless one was set beforehand; the page function in this package reuses the level check,
 * separator and handler.
 */
package com.torneno.core.expr.tree.performancelog;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.SupportsProjection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A special function: eval0 receives its arguments as unevaluated trees and decides itself when to
 * evaluate each one.
 */
public final class PerformanceLogFunction extends PublicSpecialFunction implements SupportsProjection {

  public static final String FN_NAME = "plog";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public static final String LOG_NAME = "plog";
  private static final Logger LOG = LoggerFactory.getLogger(LOG_NAME);
  private static final Id ID_CURRENT_USER = new Id(Domain.CT, "loggedInUser");

  /**
   * This is used as a context separator
   */
  public static final char CONTEXT_SEPARATOR = '/';

  /**
   * Exception text placed in the context is cut to this many characters plus the ellipsis, so a
   * 120-character message contributes its first 50 characters followed by '...'.
   */
  private static final int MAX_CONTEXT_EXCEPTION_STRING_LENGTH = 50;
  private static final String ELLIPSIS = "...";

  /**
   * Shared by every instance and by the page function; stays null until it is set explicitly or
   * until the first row is logged.
   */
  private static PerformanceLogFunctionHandler logger = null;

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new PerformanceLogFunction();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new PerformanceLogFunction(source, id, args);
      }
    };
  }

  public PerformanceLogFunction() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public PerformanceLogFunction(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private PerformanceLogFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source,
      Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Copy constructor with a new cast type.
   */
  protected PerformanceLogFunction(PerformanceLogFunction copy, Type castType) {
    super(copy, castType);
  }

  /**
   * Child constructor.
   */
  private PerformanceLogFunction(PerformanceLogFunction copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public PerformanceLogFunction withChildren(Tree[] body) {
    return new PerformanceLogFunction(this, body);
  }

  @Override
  public PerformanceLogFunction withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    } else {
      return new PerformanceLogFunction(this, castType);
    }
  }

  @Override
  protected PerformanceLogFunction defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new PerformanceLogFunction(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Both plog and plogpage use this check, so the info level of the plog logger turns them on and
   * off together.
   */
  public static boolean isLogEnabled() {
    return LOG.isInfoEnabled();
  }

  /**
   * Appends '/[exception <text>]' so that a failing context argument still leaves a marker in its
   * slot. If toString itself throws, ' has no toString' is written instead, giving '/[exception
   * has no toString]'.
   */
  private static void appendExceptionMessage(StringBuilder sb, Exception e) {
    sb.append(CONTEXT_SEPARATOR);
    sb.append("[exception");
    try {
      sb.append(' ');
      final String string = e.toString();
      if (string.length() > MAX_CONTEXT_EXCEPTION_STRING_LENGTH) {
        sb.append(string.substring(0, MAX_CONTEXT_EXCEPTION_STRING_LENGTH));
        sb.append(ELLIPSIS);
      } else {
        sb.append(string);
      }
    } catch (Exception cantConvertToString) {
      sb.append(" has no toString");
    }
    sb.append(']');
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {
    // At least one argument is required because the last one is the expression being timed;
    // discover applies the same check.
    if (body == null || body.length == 0) {
      throw new ParseTreeException("Too few parameters for " + FN_NAME + " function; expected 1 or more parameters.").inSpan(this).inFunction(FN_ID);
    }

    if (!isLogEnabled()) { // If logging is disabled we only evaluate the expression, no overhead is added.
      return body[body.length - 1].eval(evalPath, context);
    }

    final int length = body.length - 1; // last parameter is the timed expression, not part of the context
    StringBuilder sb = new StringBuilder();
    // For plog(x, y, expr), where x and y render as a and 2, the context string becomes '/a/2';
    // with a single argument it stays empty.
    if (length > 0) {
      //creating a config context as The user has provided some
      //context for logging, so generate that first
      for (int i = 0; i < length; i++) {
        try {
          final Value contextElement = body[i].eval(evalPath, context).dereference();
          sb.append(CONTEXT_SEPARATOR);
          sb.append(contextElement.toString(context));
        } catch (Exception e) {
          appendExceptionMessage(sb, e);
        }
      }
    }

    final String appendContext = sb.toString();
    // Timing starts after the context arguments are evaluated, so their cost is not counted in the
    // row.
    final long before = System.nanoTime();
    final EvalPath logEvalPath = evalPath.appendPerformanceLogContext(appendContext);
    try {
      return body[body.length - 1].eval(logEvalPath, context);
    } finally {
      String username = null;
      // The username comes from the loggedInUser variable when it is bound, and otherwise from the
      // context's effective username.
      final Value currentUser = context.getVariableOrNull(ID_CURRENT_USER);
      if (currentUser != null) {
        username = currentUser.toString(context);
      } else {
        username = context.getEffectiveUsername();
      }
      log(username, logEvalPath.getPerformanceLogContext(), before);
    }
  }

  /**
   * The elapsed time runs from beforeNanos to now on System.nanoTime, so beforeNanos must come
   * from the same clock.
   */
  public static void log(String username, String context, long beforeNanos) {
    final long afterNanos = System.nanoTime();
    PerformanceLogFunction.log(new PerformanceLogRow(username, context, afterNanos - beforeNanos));
  }

  public static void log(PerformanceLogRow row) {
    getPerformanceLogFunctionHandler().log(row);
  }

  /**
   * Replaces the shared handler for all later log calls; setting null makes the next log call
   * fetch it again from the evaluation environment.
   */
  public static void setPerformanceLogFunctionHandler(PerformanceLogFunctionHandler logger) {
    PerformanceLogFunction.logger = logger;
  }

  public static PerformanceLogFunctionHandler getPerformanceLogFunctionHandler() {
    if (logger == null) {
      logger = EvaluationEnvironment.getLogRecorder().getPerformanceLogFunctionHandler();
    }
    return logger;
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    final Tree[] body = getBody();
    if (body == null || body.length == 0) {
      throw new ParseTreeException("Too few parameters for " + FN_NAME + " function; expected 1 or more parameters.").inSpan(this).inFunction(FN_ID);
    }

    // Registers plog as tree-evaluable, then walks every argument, including the timed one.
    bindings.treeEvaluable(FN_ID);
    for (final Tree tree : body) {
      tree.discover(bindings);
    }
  }

  @Override
  public final Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Only eval0 with argument trees is supported; evaluating with already-computed values always
    // throws.
    throw new ParseTreeException("Cannot evaluate the plog function with pre-evaluated parameters");
  }
}
