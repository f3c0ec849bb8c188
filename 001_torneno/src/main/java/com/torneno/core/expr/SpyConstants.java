/*
 * String keys plus an Id in the FLOW domain, shared as constants; the class cannot be
 * instantiated.
 */
package com.torneno.core.expr;

public final class SpyConstants {
  private SpyConstants() {}

  public static final String NUM_CALLS = "numCalls";
  public static final String PARAMS = "parameters";
  public static final String EVAL_RESULT = "result";

  public static final Id FUNCTION_CALL_DATA_ID = new Id(Domain.FLOW, "functionCallData");
}
