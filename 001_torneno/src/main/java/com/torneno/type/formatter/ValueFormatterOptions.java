package com.torneno.type.formatter;

/**
 * Extend this abstract class and add a public builder method
 * to create a specific options.
 *
 */
public abstract class ValueFormatterOptions {
  static final String SHOULD_DISPLAY_INTERNAL_TYPES_KEY = "shouldDisplayInternalTypes";
  private final boolean shouldDisplayInternalTypes;
  private final Double nodeLimit;

  public ValueFormatterOptions(boolean shouldDisplayInternalTypes) {
    this(shouldDisplayInternalTypes, Double.NaN);
  }

  /**
   * The limit is stored as given, including null. Test for no limit with isNaN, since NaN == NaN
   * is false.
   */
  public ValueFormatterOptions(boolean shouldDisplayInternalTypes, Double nodeLimit) {
    this.shouldDisplayInternalTypes = shouldDisplayInternalTypes;
    this.nodeLimit = nodeLimit;
  }

  boolean getShouldDisplayInternalTypes() {
    return shouldDisplayInternalTypes;
  }

  /**
   * The node limit; NaN when none was given.
   */
  public Double getNodeLimit() {
    return nodeLimit;
  }
}
