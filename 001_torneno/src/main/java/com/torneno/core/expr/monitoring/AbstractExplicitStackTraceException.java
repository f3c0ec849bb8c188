/*
 * Exception base that carries a stack trace supplied by the caller instead of capturing its own.
 * fillInStackTrace returns this without filling anything in, so the only trace is the one the
 * constructors set. Two constructors trim the given frames with reduceStackSize, and the third
 * stores them as given. Subclasses choose how many leading frames to drop.
 */
package com.torneno.core.expr.monitoring;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.util.Arrays;

public abstract class AbstractExplicitStackTraceException extends ExpressionRuntimeException {

  public AbstractExplicitStackTraceException(String description, StackTraceElement[] stackElements, int maxFrames) {
    super(description, true);
    setStackTrace(reduceStackSize(stackElements, maxFrames));
  }

  public AbstractExplicitStackTraceException(String description, StackTraceElement[] stackElements, Throwable cause,
      int maxFrames) {
    super(cause, description, true);
    setStackTrace(reduceStackSize(stackElements, maxFrames));
  }

  public AbstractExplicitStackTraceException(String description, StackTraceElement[] stackElements, Throwable cause) {
    super(cause, description, true);
    setStackTrace(stackElements);
  }

  /**
   * Skips the leading frames that getNumOfElementsToSkip reports, then keeps at most maxFrames;
   * e.g. 20 frames, skip 3 and max 10 give frames 3 through 12.
   */
  public StackTraceElement[] reduceStackSize(StackTraceElement[] stack, int maxFrames) {
    int elementsToSkip = getNumOfElementsToSkip(stack);

    return Arrays
        .stream(stack)
        .skip(elementsToSkip)
        .limit(maxFrames)
        .toArray(StackTraceElement[]::new);
  }

  /**
   * Called while the superclass constructor runs, so an override sees the subclass's own fields
   * before they are initialized.
   */
  public abstract int getNumOfElementsToSkip(StackTraceElement[] stack);

  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }

}
