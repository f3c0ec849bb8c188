package com.torneno.core.expr.portable.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing of streams whose failure to close is of no interest to the caller.
 */
public final class Closeables {

  private Closeables() {
  }

  /**
   * Closes the closeable, if any, ignoring an IOException from the close.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // nothing to do: the caller has no use for the failure
    }
  }
}
