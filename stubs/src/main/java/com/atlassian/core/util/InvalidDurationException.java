package com.atlassian.core.util;

/**
 * Stands in for the Atlassian core utilities' exception (com.atlassian.core.util), which no
 * registry serves: a duration text that cannot be read.
 */
public class InvalidDurationException extends Exception {
  private static final long serialVersionUID = 1L;

  public InvalidDurationException(String message) {
    super(message);
  }
}
