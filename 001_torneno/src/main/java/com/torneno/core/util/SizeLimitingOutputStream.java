package com.torneno.core.util;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Throws once the total bytes written exceed sizeLimit. Writing exactly sizeLimit bytes is
 * allowed.
 */
public class SizeLimitingOutputStream extends FilterOutputStream {
  private final int sizeLimit;
  private int length = 0;

  public SizeLimitingOutputStream(OutputStream outputStream, int sizeLimit) {
    super(outputStream);
    if (outputStream == null) {
      throw new IllegalArgumentException("outputStream may not be null");
    }
    if (sizeLimit <= 0) {
      throw new IllegalArgumentException("sizeLimit must be > 0");
    }
    this.sizeLimit = sizeLimit;
  }

  @Override
  public void write(int b) throws IOException {
    checkLimit(1);
    out.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // The limit is checked before delegating, so a write that would exceed it passes nothing to
    // the underlying stream.
    checkLimit(len);
    out.write(b, off, len);
  }

  /**
   * Checks that the limit won't be exceeded by adding {@code numBytes} to the stream. Assumes that these bytes 
   * -will- be written to the underlying output stream.
   */
  private void checkLimit(int numBytes) {
    // A rejected write is still counted, so once the limit is crossed every later write also
    // throws.
    length += numBytes;
    if (length > sizeLimit) {
      throw new SizeLimitExceededException();
    }
  }

  /**
   * Thrown if the size of the underlying stream is over the limit.
   */
  public static class SizeLimitExceededException extends ExpressionRuntimeException {
    public SizeLimitExceededException() {
      super("Size limit exceeded");
    }
  }
}
