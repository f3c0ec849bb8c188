package com.torneno.core.expr;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-evaluation state kept under TRANSFORMATION_STATE. The counter is atomic so increments from
 * concurrent evaluation threads are not lost.
 */
public class TransformationState implements Serializable {

  private static final long serialVersionUID = 1L;
  public static final EvalState.Key<TransformationState> TRANSFORMATION_STATE =
      EvalState.generateKey("Transformation Expression State");

  private final AtomicInteger numberOfQueryRecordTypeCalls =
      new AtomicInteger(0);

  public TransformationState() {}

  /**
   * Atomically increments the numberOfQueryRecordTypeCalls by one and returns the
   * updated value.
   * 
   * @return the updated value of numberOfQueryRecordTypeCalls after incrementing the
   *         current by one
   */
  public int incrementAndGetQueryRecordTypeCalls() {
    return this.numberOfQueryRecordTypeCalls.incrementAndGet();
  }

  /**
   * Sets the value of numberOfQueryRecordTypeCalls to the given updated value.
   * 
   * @param newValue the new value
   */
  public void setNumberOfQueryRecordTypeCalls(int newValue) {
    // Overwrites the count outright; passing 0 starts counting again.
    this.numberOfQueryRecordTypeCalls.set(newValue);
  }

}
