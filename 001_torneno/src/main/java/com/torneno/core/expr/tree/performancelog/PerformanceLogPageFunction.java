/*
 * Records a page-level performance row for a plogpage call without timing it. All arguments before
 * the last are evaluated into a context string in which each value is prefixed by '/'. The last
 * argument is then evaluated and returned, and afterwards a row with that context and zero nanos
 * is stored in the context's page row holder. The static log method later fills in the elapsed
 * time from a start time the caller supplies and sends the row through PerformanceLogFunction's
 * handler, so the stored row waits until the caller is done with the page. Unlike plog, the eval
 * path is passed on unchanged.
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
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.SupportsProjection;

/**
 * Stores a page log row with the given context as the context, but with 0 nanos.
 * The nanos are filled in when the page row is logged.
 */
public final class PerformanceLogPageFunction extends PublicSpecialFunction implements SupportsProjection {

  public static final String FN_NAME = "plogpage";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final Id ID_CURRENT_USER = new Id(Domain.CT, "loggedInUser");

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new PerformanceLogPageFunction();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new PerformanceLogPageFunction(source, id, args);
      }
    };
  }

  public PerformanceLogPageFunction() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public PerformanceLogPageFunction(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private PerformanceLogPageFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source,
      Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Copy constructor with a new cast type.
   */
  protected PerformanceLogPageFunction(PerformanceLogPageFunction copy, Type castType) {
    super(copy, castType);
  }

  /**
   * Child constructor.
   */
  private PerformanceLogPageFunction(PerformanceLogPageFunction copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public PerformanceLogPageFunction withChildren(Tree[] body) {
    return new PerformanceLogPageFunction(this, body);
  }

  @Override
  public PerformanceLogPageFunction withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    } else {
      return new PerformanceLogPageFunction(this, castType);
    }
  }

  @Override
  protected PerformanceLogPageFunction defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new PerformanceLogPageFunction(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {
    // At least one argument is required because the last one is the evaluated expression; discover
    // applies the same check.
    if (body == null || body.length == 0) {
      throw new ParseTreeException("Too few parameters for " + FN_NAME + " function; expected 1 or more parameters.").inSpan(this).inFunction(FN_ID);
    }

    // Uses plog's level check, so both functions are enabled or disabled together.
    if (!PerformanceLogFunction.isLogEnabled()) { // If logging is disabled we only evaluate the expression, no overhead is added.
      return body[body.length - 1].eval(evalPath, context);
    }

    final int length = body.length - 1; // last parameter is the evaluated expression, not part of the context
    StringBuilder sb = new StringBuilder();
    if (length > 0) {
      //creating a config context as The user has provided some
      //context for logging, so generate that first
      for (int i = 0; i < length; i++) {
        // Unlike plog, an exception from a context argument is not caught; it propagates, and no
        // page row is stored because the try block has not been reached yet.
        final Value contextElement = body[i].eval(evalPath, context).dereference();
        sb.append(PerformanceLogFunction.CONTEXT_SEPARATOR);
        sb.append(contextElement.toString(context));
      }
    }

    final String replaceContext = sb.toString();

    // The row is stored in finally, so it is set even when the last argument throws.
    try {
      return body[body.length - 1].eval(evalPath, context);
    } finally {
      String username = null;
      final Value currentUser = context.getVariableOrNull(ID_CURRENT_USER);
      if (currentUser != null) {
        username = currentUser.toString(context);
      } else {
        username = context.getEffectiveUsername();
      }

      // Zero nanos is a placeholder; log later overwrites it with the measured page time.
      PerformanceLogRow row = new PerformanceLogRow(username, replaceContext, 0);
      // Overwrites any row stored earlier in the same holder, so the last plogpage call to finish
      // decides the page row.
      setPageLogRow(context, row);
    }
  }

  /**
   * When the context has no holder, reset and set do nothing and getPageLogRow returns null.
   */
  public static void resetPageLogRow(AppianScriptContext context) {
    final PagePerformanceLogRowHolder pagePerformanceLogRowHolder = context.getPagePerformanceLogRowHolder();
    if (pagePerformanceLogRowHolder != null) {
      pagePerformanceLogRowHolder.resetPageLogRow();
    }
  }

  public static void setPageLogRow(AppianScriptContext context, PerformanceLogRow row) {
    final PagePerformanceLogRowHolder pagePerformanceLogRowHolder = context.getPagePerformanceLogRowHolder();
    if (pagePerformanceLogRowHolder != null) {
      pagePerformanceLogRowHolder.setPageLogRow(row);
    }
  }

  public static PerformanceLogRow getPageLogRow(AppianScriptContext context) {
    final PagePerformanceLogRowHolder pagePerformanceLogRowHolder = context.getPagePerformanceLogRowHolder();
    return pagePerformanceLogRowHolder == null ? null : pagePerformanceLogRowHolder.getPageLogRow();
  }

  /**
   * Returns without logging when logging is disabled or no row was stored. When logging is enabled
   * the holder must not be null. For example, with before at 1,000 and the clock now at 5,001,000,
   * the row gets 5,000,000 nanos, which is 5.0 ms in its CSV fields. The row stays in the holder
   * afterwards; clearing it is left to resetPageLogRow.
   */
  public static void log(PagePerformanceLogRowHolder pagePerformanceLogRowHolder, long before) {
    if (!PerformanceLogFunction.isLogEnabled()) {
      return;
    }
    PerformanceLogRow pageLogRow = pagePerformanceLogRowHolder.getPageLogRow();
    if (pageLogRow == null) {
      return;
    }
    final long afterNanos = System.nanoTime();
    pageLogRow.setNanos((afterNanos - before));
    PerformanceLogFunction.log(pageLogRow);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    final Tree[] body = getBody();
    if (body == null || body.length == 0) {
      throw new ParseTreeException("Too few parameters for " + FN_NAME + " function; expected 1 or more parameters.").inSpan(this).inFunction(FN_ID);
    }

    // Registers plogpage as tree-evaluable, then walks every argument, including the last one.
    bindings.treeEvaluable(FN_ID);
    for (final Tree tree : body) {
      tree.discover(bindings);
    }
  }

  @Override
  public final Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Only eval0 with argument trees is supported; evaluating with already-computed values always
    // throws.
    throw new ParseTreeException("Cannot evaluate the plogpage function with pre-evaluated parameters");
  }
}
