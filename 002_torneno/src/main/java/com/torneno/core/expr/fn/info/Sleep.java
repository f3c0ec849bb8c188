/*
 * Pauses the current thread for the number of milliseconds given by its one integer argument, then
 * returns that same argument.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Sleeps the current thread for a given number of milliseconds.
 */
public class Sleep extends Signature implements Constants {

  public Sleep() {
    super(Type.INTEGER, new Type[]{Type.INTEGER});
  }

  @Override
  protected void opEmpty(final boolean scalar[], final Value params[], AppianScriptContext context) {
    throw new IllegalArgumentException("No sleep duration provided");
  }

  @Override
  protected Value op(final boolean scalar[], final Value params[]) {
    // More than one duration is rejected before any sleep happens.
    if (params.length > 1) {
      throw new IllegalArgumentException("Too many sleep durations provided");
    }

    try {
      // Any exception from the sleep, including an interrupt, is caught and discarded, so the call
      // returns normally.
      Thread.sleep(((Integer)params[0].getValue()).intValue());
    }
    catch (Exception e) {}

    return params[0];
  }
}
