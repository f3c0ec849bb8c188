/*
 * Implements an expression function that writes a message through an SLF4J logger named by the
 * first argument, then returns the optional fifth argument or a null value. The arguments are
 * logger, message, args, level and return value. The level name is upper-cased and matched to the
 * private Level enum, and defaults to DEBUG when absent. The enabled check runs first, so the
 * message is built and logged only when that level is on, and each message is prefixed with the
 * effective username.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jLogFunction extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "slf4jLog");
  public static final String FN_NAME = "slf4jLog";

  @Override
  public String[] getKeywords() {
    return new String[] {"logger", "message", "args", "level", "return"};
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2, 5);
    String logName = Type.STRING.castStorage(value[0], context);
    Logger logger = LoggerFactory.getLogger(logName);
    // An unknown level name makes Level.valueOf throw IllegalArgumentException; for example "warn"
    // becomes WARN, but "fine" fails.
    Level loggingLevel = value.length < 4 ? Level.DEBUG : Level.valueOf(Type.STRING.castStorage(value[3], context).toUpperCase());

    if (!isEnabled(logger, loggingLevel)) {
      return value.length < 5 ? Type.NULL.nullValue() : value[4];
    }

    String message = "context [" + context.getEffectiveUsername() + "] " + Type.STRING.castStorage(value[1], context);
    // A list argument is passed as its array of elements, so each element fills one {}
    // placeholder; any other value becomes a single argument, and with no third argument none are
    // passed.
    Object[] args = value.length < 3 ? new Object[0] : value[2].getType().isListType() ? (Object[]) value[2].getValue() : new Object[] { value[2].getValue()};
    Value<?> returnValue = value.length < 5 ? Type.NULL.nullValue() : value[4];
    logMessage(logger, loggingLevel, message, args);
    return returnValue;
  }

  private void logMessage(Logger logger, Level loggingLevel, String message, Object[] args) {
    switch (loggingLevel) {
      case TRACE:
        logger.trace(message, args);
        break;
      case DEBUG:
        logger.debug(message, args);
        break;
      case INFO:
        logger.info(message, args);
        break;
      case WARN:
        logger.warn(message, args);
        break;
      case ERROR:
        logger.error(message, args);
        break;
    }
  }

  private boolean isEnabled(Logger logger, Level loggingLevel) {
    switch (loggingLevel) {
      case TRACE:
        return logger.isTraceEnabled();
      case DEBUG:
        return logger.isDebugEnabled();
      case INFO:
        return logger.isInfoEnabled();
      case WARN:
        return logger.isWarnEnabled();
      case ERROR:
        return logger.isErrorEnabled();
      default:
        return false;
    }
  }

  private enum Level {
    TRACE, DEBUG, INFO, WARN, ERROR
  }

  @Override
  public boolean supportsReferences() {
    return false;
  }

  @Override
  protected boolean supportsVariants() {
    return false;
  }
}
