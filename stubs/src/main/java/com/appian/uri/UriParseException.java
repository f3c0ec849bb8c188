package com.appian.uri;

/**
 * Stands in for the maker's URI template library (com.appian.uri), which no registry serves:
 * thrown when a URI template cannot be parsed.
 */
public class UriParseException extends Exception {

  private static final long serialVersionUID = 1L;

  public UriParseException(String message) {
    super(message);
  }
}
