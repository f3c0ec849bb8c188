/*
 * The same DatetimeAddition base as ToGMT, set to subtraction.
 */
package com.torneno.core.expr.fn.datetime;

public class ToLocal
    extends DatetimeAddition {

  public ToLocal() {
    super(Operation.SUBTRACTION);
  }

}
