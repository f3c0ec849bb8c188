/*
 * Pairs a saved data store configuration with its validation outcome in an immutable holder;
 * SchemaValidationResult returns lists of these.
 */
package com.torneno.type.external;

import com.torneno.type.external.config.PersistedDataStoreConfig;

/**
 * A data store configuration with the result of validating it.
 */
public class DataStoreConfigWithValidationResult {

  private final PersistedDataStoreConfig dsc;
  private final ValidationResult validationResult;

  /**
   * Neither argument is checked, so either getter may return null.
   */
  public DataStoreConfigWithValidationResult(PersistedDataStoreConfig dsc, ValidationResult validationResult) {
    this.dsc = dsc;
    this.validationResult = validationResult;
  }

  public PersistedDataStoreConfig getDsc() {
    return dsc;
  }

  public ValidationResult getValidationResult() {
    return validationResult;
  }
}
