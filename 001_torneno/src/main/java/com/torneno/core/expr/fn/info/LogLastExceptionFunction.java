/*
 * Logs the exception last recorded on the evaluation path and returns null. It reuses
 * LastExceptionFunction's normalization for the log message and logs the original throwable with
 * it.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the last error using {@link LastExceptionFunction}.
 */
public class LogLastExceptionFunction extends Function {
  public static final String FN_NAME = "logLastException";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final long serialVersionUID = 1L;

  private static final Logger DEFAULT_LOG = LoggerFactory.getLogger(LogLastExceptionFunction.class);
  
  private static final String LOG_KEYWORD = "log";

  public LogLastExceptionFunction() {
    // Registers log as a required keyword whose value may be null.
    KeywordedFunctionHelper.builder().requiredNullable(LOG_KEYWORD).build(this);
  }
  
  /**
   * Logs the last exception and returns null. If a non-empty log name is supplied, that logger is used
   * instead of the default one.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 0, 1);

    Throwable t = evalPath.getLastException();
    // Without a recorded exception nothing is logged, and the result is still null.
    if (t != null) {
      AppianRuntimeException ae = LastExceptionFunction.getAppianRuntimeException(t);
      Logger logger = DEFAULT_LOG;
      if (value.length > 0) { // keyword supplied
        Object log = value[0].getValue();
        // A null or empty log name keeps the class's default logger; any other value is used,
        // through toString, as a logger name.
        if (log != null && !log.toString().isEmpty()) {
          logger = LoggerFactory.getLogger(log.toString());
        }
      }
      // Logged at error level with the normalized message, passing the original throwable so its
      // stack trace is kept.
      logger.error(ae.getLocalizedMessage(), t);
    }
    return Type.NULL.nullValue();
  }

  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    return ReevaluationMetrics.Kind.SYSTEM_RULE;
  }
}
