/*
 * Checked error for content that has expired and can no longer be changed; each constructor hands
 * its message, cause or both straight to AppianException.
 */
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Thrown when the content to change has expired.
 */
public class ContentExpiredException extends AppianException {

  private static final long serialVersionUID = 1L;

  public ContentExpiredException() {
    super();
  }

  public ContentExpiredException(String message) {
    super(message);
  }

  public ContentExpiredException(Throwable cause) {
    super(cause);
  }

  public ContentExpiredException(String message, Throwable cause) {
    super(message, cause);
  }
}
