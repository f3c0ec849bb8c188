package com.torneno.ra.workpoller;

/**
 * A work item was handed to a queue it does not belong to.
 */
public class InvalidWorkItemException extends Exception {
  private static final long serialVersionUID = 1L;

  public InvalidWorkItemException(String message) {
    super(message);
  }
}
