package com.torneno.tracing;

/**
 * A span of a trace that ends when it is closed, so it can be used in try-with-resources.
 */
public interface CloseableSpan extends AutoCloseable {

  @Override
  void close();
}
