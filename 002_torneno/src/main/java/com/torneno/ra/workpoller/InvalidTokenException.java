package com.torneno.ra.workpoller;

/**
 * A work item was completed without being taken, or twice.
 */
public class InvalidTokenException extends Exception {
  private static final long serialVersionUID = 1L;

  public InvalidTokenException(String message) {
    super(message);
  }
}
