/*
 * Names offline form submission outcomes, each with a display label. fromKey matches that label,
 * not the constant name, ignoring case, and returns null when nothing matches, including for a
 * null key.
 */
package com.torneno.common.rest;

public enum OfflineFormSubmissionResult {

  SUCCEEDED("Succeeded"),
  VALIDATION_FAILURE("Validation Failure"),
  MISMATCH_FAILURE("Form Mismatch Failure");

  private String value;

  OfflineFormSubmissionResult(String value) {
    this.value = value;
  }

  public String getValue () {
    return value;
  }

  public static OfflineFormSubmissionResult fromKey(String key) {
    for (OfflineFormSubmissionResult value : OfflineFormSubmissionResult.values()) {
      if (value.getValue().equalsIgnoreCase(key)) {
        return value;
      }
    }
    return null;
  }
}
