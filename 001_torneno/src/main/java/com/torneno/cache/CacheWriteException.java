/*
 * Unchecked exception for a failed cache write, carrying a message and the underlying cause.
 */
package com.torneno.cache;

public class CacheWriteException extends RuntimeException {

  private static final long serialVersionUID = -273684619207578710L;

  public CacheWriteException(String msg, Exception e) {
    super(msg, e);
  }

}
