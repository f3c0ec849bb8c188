/*
 * Scans the evaluation stack in the order evalPath returns it and returns the UUID of the first
 * element not marked as system, as a string value that holds null when none exists.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.StackElement;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function which returns the UUID of the nearest non-system rule on the
 * evaluation stack, or null if there is none.
 */
public class GetParentRuleUuid extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "getparentruleuuid");
  private static final Logger LOG = LoggerFactory.getLogger(GetParentRuleVariables.class);

  public boolean hideFromTrace() {
    return true;
  }

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Takes no arguments.
    ParameterCountException.check(value, 0, 0);
    try {
      String uuid = null;
      StackElement[] stackElements = evalPath.getStackElements();
      for (StackElement element : stackElements) {
        if (!element.isSystem()) {
          uuid = element.getUuid();
          // Stops at the first non-system element, so later elements are never examined.
          break;
        }
      }
      // If no element matched, this wraps a null string.
      return Type.STRING.valueOf(uuid);
    } catch (Exception e) {
      LOG.error("Unexpected error getting parent rule uuid", e);
      // On failure, this logs the error and returns a Java null instead of a null string value.
      return null;
    }
  }
}
