/*
 * Implements the `plogpage` script function, which, when plog INFO logging is on, evaluates all
 * arguments but the last into a '/'-separated string. It then evaluates and returns the last
 * argument, and in a finally block stores a row with that string, a username and 0 nanos in a
 * per-thread slot. Unlike `plog`, it neither logs nor times anything itself, and it does not
 * extend the top-level context. A caller on the same thread later passes a `System.nanoTime` start
 * value to `log(long)`, which fills in the elapsed time and sends the row to
 * `PerformanceLogFunction`'s handler. `resetPageLogRow` clears the slot so a later `log(long)`
 * does nothing.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * Records the context elements of a page expression in a thread-local performance log row, which
 * {@link #log(long)} later completes with the elapsed time and logs.
 */
public final class PerformanceLogPageFunction extends SpecialFunction implements SupportsProjection {
  public static final String FN_NAME = "plogpage";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Same username source as `plog`: this variable first, then the service context identity.
   */
  private static final Id ID_CURRENT_USER = new Id(Domain.CT, "loggedInUser");

  public PerformanceLogPageFunction() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public PerformanceLogPageFunction(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private PerformanceLogPageFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected PerformanceLogPageFunction defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new PerformanceLogPageFunction(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    if (body == null || body.length == 0) {
      throw new ParseTreeException("Too few parameters for " + FN_NAME + " function; expected 1 or more parameters.").inSpan(this).inFunction(
          FN_ID);
    }

    // Gated by the same logger as `plog`; when it is off, only the body is evaluated and no row is
    // stored.
    if (!PerformanceLogFunction.isLogEnabled()) {
      return body[body.length - 1].eval(evalPath, context);
    }

    int numberOfContextElements = body.length - 1;
    StringBuilder sb = new StringBuilder();

    if (numberOfContextElements > 0) {
      for (int i = 0; i < numberOfContextElements; i++) {
        // Unlike `plog`, a failing context element is not caught: the exception propagates before
        // the body runs, and no row is stored.
        final Value contextElement = body[i].eval(evalPath, context).dereference();
        sb.append(PerformanceLogFunction.CONTEXT_SEPARATOR);
        sb.append(contextElement.toString(context));
      }
    }

    // For arguments ("act", "ctl", body), this is "/act/ctl"; with only a body, it is the empty
    // string.
    final String actionAndController = sb.toString();
    try {
      return body[body.length - 1].eval(evalPath, context);
    } finally {
      String username = null;

      final Value currentUser = context.getVariableOrNull(ID_CURRENT_USER);
      if (currentUser != null) {
        username = currentUser.toString(context);
      } else {
        username = context.getServiceContext().getIdentity().getIdentity();
      }

      // The 0 nanos is a placeholder until `log(long)` sets the real elapsed time.
      PerformanceLogFunction.PerformanceLogRow performanceLogRow = new PerformanceLogFunction.PerformanceLogRow(username, actionAndController, 0);
      // Overwrites any row already stored on this thread, so the last `plogpage` evaluated on the
      // thread determines what `log(long)` reports.
      setPageLogRow(performanceLogRow);
    }
  }

  /**
   * Holds at most one pending row per thread, and starts as null.
   */
  private static final ThreadLocal<PerformanceLogFunction.PerformanceLogRow> PAGE_LOG_ROW = new ThreadLocal<PerformanceLogFunction.PerformanceLogRow>() {
    @Override
    protected PerformanceLogFunction.PerformanceLogRow initialValue() {
      return null;
    }
  };

  /**
   * Clearing the slot means a row from earlier work on a reused thread is not reported by a later
   * `log(long)`.
   */
  public static void resetPageLogRow() {
    PAGE_LOG_ROW.set(null);
  }

  public static void setPageLogRow(PerformanceLogFunction.PerformanceLogRow performanceLogRow) {
    PAGE_LOG_ROW.set(performanceLogRow);
  }

  public static PerformanceLogFunction.PerformanceLogRow getPageLogRow() {
    return PAGE_LOG_ROW.get();
  }

  /**
   * Does nothing when INFO is off or no row is stored. It does not clear the slot, so a second
   * call logs the same row again with a new time.
   */
  public static void log(long before) {
    if (!PerformanceLogFunction.isLogEnabled()) {
      return;
    }

    PerformanceLogFunction.PerformanceLogRow pageLogRow = getPageLogRow();
    if (pageLogRow == null) {
      return;
    }

    // Mutates the stored row in place; `before` must be a `System.nanoTime` value.
    pageLogRow.setNanos(System.nanoTime() - before);
    PerformanceLogFunction.log(pageLogRow);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    // Same arity check and discovery as `plog`: the function id is registered as tree-evaluable,
    // then every argument is discovered.
    final Tree[] args = getBody();
    if (args == null || args.length == 0) {
      throw new ParseTreeException("Too few parameters for " + FN_NAME + " function; expected 1 or more parameters.").inSpan(this).inFunction(
          FN_ID);
    }
    bindings.treeEvaluable(FN_ID);
    for (Tree arg : args) {
      arg.discover(bindings);
    }
  }

  @Override
  public final Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Rejected because the function must evaluate its argument trees itself to control their
    // order.
    throw new ParseTreeException("Cannot evaluate the " + FN_NAME + " function with pre-evaluated parameters");
  }
}
