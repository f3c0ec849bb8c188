package com.torneno.common.search;

/**
 * Thrown when a {@link SearchEngine} cannot read or change an index.
 */
public class SearchEngineException extends Exception {
  private static final long serialVersionUID = 1L;

  public SearchEngineException(String message, Throwable cause) {
    super(message, cause);
  }
}
