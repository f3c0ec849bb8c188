package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Expression: {@code sleep(int)}.
 * <p>
 * Returns the same value {@code int} passed-in after sleeping for a specified duration in milliseconds.
 * 
 */
public class Sleep extends PublicSignature {
  public static final String FN_NAME = "sleep";

  public Sleep() {
    super(Type.INTEGER, new Type[] {Type.INTEGER});
  }

  @Override
  protected void opEmpty(boolean[] scalar, Value[] params, AppianScriptContext context) {
    throw new IllegalArgumentException("No sleep duration provided");
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    // Exactly one duration is accepted, and more raise an error.
    if (params.length > 1) {
      throw new IllegalArgumentException("Too many sleep durations provided");
    }

    // Any exception from the cast or from Thread.sleep is ignored, including a negative duration
    // or an interruption, whose interrupt flag is restored.
    try {
      Thread.sleep((Integer) params[0].getValue());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Exception ignore) {
      // Return same value even on failure
    }

    return params[0];
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    // The call is neither parallelized nor treated as a constant, so each call keeps its delay.
    return ResourceBoundCategory.NO_PARALLELIZE_NO_CONSTANT;
  }
}
