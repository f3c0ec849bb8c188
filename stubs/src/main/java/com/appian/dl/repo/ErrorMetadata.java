package com.appian.dl.repo;

/**
 * Stands in for the maker's data layer error record (com.appian.dl.repo.ErrorMetadata): why an
 * object failed to load and whether loading it again may succeed.
 */
public class ErrorMetadata {
  private final String message;
  private final boolean retryable;

  public ErrorMetadata(String message, boolean retryable) {
    this.message = message;
    this.retryable = retryable;
  }

  public String getMessage() {
    return message;
  }

  public boolean isRetryable() {
    return retryable;
  }
}
