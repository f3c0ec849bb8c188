/*
 * Implements a ReactionFunction under the key "log_exception_reaction" that writes its second
 * argument through SLF4J at the level named by its first. Bad input produces a STRING value
 * describing the problem instead of an exception.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a message at the given level.
 */
public class LogExceptionReaction implements ReactionFunction {

  private static final String REACTION_KEY = "log_exception_reaction";

  private static final Logger LOG = LoggerFactory.getLogger(LogExceptionReaction.class);

  @Override
  public String getKey() {
    return REACTION_KEY;
  }

  @Override
  public Value activate(Value[] args) {
    // Exactly two arguments are required; otherwise an explanatory string is returned rather than
    // thrown, so the activation still counts as a success.
    if (args.length != 2) {
      return Type.STRING.valueOf("log_exception_reaction must take two parameters");
    }
    String level = args[0].getValue().toString();
    String message = args[1].getValue().toString();
    // The match is case-sensitive, so "info" falls to the default branch.
    switch (level) {
      case "INFO":
        LOG.info(message);
        break;
      case "WARN":
        LOG.warn(message);
        break;
      case "ERROR":
        LOG.error(message);
        break;
      case "DEBUG":
        LOG.debug(message);
        break;
      case "TRACE":
        LOG.trace(message);
        break;
      default:
        return Type.STRING.valueOf("Logging level must be one of INFO, WARN, ERROR, DEBUG, TRACE");
    }
    // A successful log call yields a NULL-typed value.
    return Type.NULL.valueOf(null);
  }
}
