package com.torneno.core.expr;

import com.torneno.core.expr.monitoring.AbstractExplicitStackTraceException;

/**
 * An exception raised within a sail context, carrying an explicit stack trace limited to
 * {@link #SAIL_FRAME_LIMIT} frames.
 */
public class SailException extends AbstractExplicitStackTraceException {

  /**
   * Frame cap handed to the superclass with every instance.
   */
  private static final int SAIL_FRAME_LIMIT = 100;

  public SailException(String message, StackTraceElement[] stackElements) {
    super(message, stackElements, SAIL_FRAME_LIMIT);
  }

  @Override
  public int getNumOfElementsToSkip(StackTraceElement[] javaStack) {
    // Zero, so none of the leading frames of the given stack are skipped.
    return 0;
  }
}
