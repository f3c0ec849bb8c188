/*
 * Parses an expression string in stored form and evaluates it on a worker thread, returning the
 * given fallback if it does not finish within a timeout in milliseconds. Arguments are checked and
 * parsed on the calling thread, so missing values and parse errors surface before any timing
 * starts. A timeout yields the third argument as passed, and any other failure is logged and
 * rethrown as a ScriptException.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.ThreadedRunner;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvalWithTimeout extends Function {

  private static final Logger LOG = LoggerFactory.getLogger(EvalWithTimeout.class);

  public static final Id FN_ID = new Id(Domain.SYS, "evalWithTimeout");

  /**
   * Keyword names let the three arguments be passed by name as well as by position.
   */
  private static final String[] KEYWORDS = new String[] { "expression", "timeoutDuration", "fallbackValue" };

  public EvalWithTimeout() {
    this.setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {

    // All three arguments are required, though only the first two must be non-null.
    check(value, 3, 3);

    if (Value.isNull(value[0])) {
      throw new ScriptException("Invalid object type for expression. Type must not be null");
    }

    if (Value.isNull(value[1])) {
      throw new ScriptException("Invalid object type for timeoutDuration. Type must not be null");
    }

    final String expressionString = Type.STRING.castStorage(value[0], context);
    Integer timeoutDuration = Type.INTEGER.castStorage(value[1], context);

    // A second argument that cannot be read as an integer gives null and is rejected here.
    if (timeoutDuration == null) {
      throw new ScriptException("Invalid object type for timeoutDuration. Type must be an Integer");
    }

    Expression expression = Expression.fromStoredForm(expressionString);
    Parse parse = ParseFactory.create(expression, context.getExpressionEnvironment());

    try (ThreadedRunner threadedRunner = new ThreadedRunner(Executors.newCachedThreadPool())) {
      // A value of 500 allows 500 ms; the evaluation path clears the inside-system-rule flag and
      // disables async.
      return threadedRunner.run(Duration.ofMillis(timeoutDuration), () -> parse.eval(evalPath.clearInsideSystemRule().disableAsync(), context, false, false));
    } catch (TimeoutException e1) {
      // The fallback is returned as passed, without evaluation or casting.
      return value[2];
    } catch (Exception e2) {
      LOG.error("Unexpected error evaluating the expression", e2);
      throw new ScriptException(e2);
    }
  }
}
