/*
 * Serializable single-threaded flag: validateThreadConfig turns a requested count of 4 into 0 when
 * single-threaded and returns 4 otherwise.
 */
package com.torneno.core.expr;

import java.io.Serializable;

/**
 * Configuration for threading during evaluation.
 */
public final class ThreadingConfig implements Serializable {
  private static final long serialVersionUID = 0;
  private final boolean singleThreaded;

  public ThreadingConfig(boolean singleThreaded) {
    this.singleThreaded = singleThreaded;
  }

  public int validateThreadConfig(int threadCount) { return singleThreaded ? 0 : threadCount; }
  public boolean isSingleThreaded() { return singleThreaded; }

}
