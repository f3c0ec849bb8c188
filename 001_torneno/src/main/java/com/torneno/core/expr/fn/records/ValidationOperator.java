/*
 * Maps each record-validation operator to a display label and an expression template whose
 * {targetField}, {targetValue0} and {targetValue1} placeholders are meant for substitution. The
 * three static lookups resolve an operator from its label, its constant name or a leading piece of
 * its template, and each returns null when nothing matches.
 */
package com.torneno.core.expr.fn.records;

import java.util.Arrays;

/**
 * Enum that defines validation Operators allowed in Record Validations with
 * their interface name and corresponding function
 */
public enum ValidationOperator {

  /**
   * Single-value operators use only {targetValue0}, the null checks use no target value, and the
   * four range operators at the end also use {targetValue1}.
   */
  IS_EQUAL_TO("=", "{targetField} = {targetValue0}"),
  IS_NOT_EQUAL_TO("<>", "{targetField} <> {targetValue0}"),
  IS_IN("in", "a!isInText(text: {targetValue0}, subtext: {targetField})"),
  IS_NOT_IN("not in", "not(a!isInText(text: {targetValue0}, subtext: {targetField}))"),
  STARTS_WITH("starts with", "a!startsWith(text: {targetField}, startsWithText: {targetValue0})"),
  DOES_NOT_START_WITH("does not start with", "not(a!startsWith(text: {targetField}, startsWithText: {targetValue0}))"),
  ENDS_WITH("ends with", "a!endsWith(text: {targetField}, endsWithText: {targetValue0})"),
  DOES_NOT_END_WITH("does not end with", "not(a!endsWith(text: {targetField}, endsWithText: {targetValue0}))"),
  IS_NULL("is null", "a!isNullOrEmpty(value: {targetField})"),
  IS_NOT_NULL("is not null", "a!isNotNullOrEmpty(value: {targetField})"),
  GREATER_THAN(">", "{targetField} > {targetValue0}"),
  GREATER_THAN_OR_EQUAL(">=", "{targetField} >= {targetValue0}"),
  LESS_THAN("<", "{targetField} < {targetValue0}"),
  LESS_THAN_OR_EQUAL("<=", "{targetField} <= {targetValue0}"),
  /**
   * IS_WITHIN and BETWEEN share one template, as do IS_NOT_WITHIN and NOT_BETWEEN, so a template
   * lookup always resolves to the date-range constant declared first.
   */
  IS_WITHIN("within date range", "a!isBetween(value: {targetField}, lowerLimit: {targetValue0}, upperLimit: {targetValue1})"),
  IS_NOT_WITHIN("not within date range", "not(a!isBetween(value: {targetField}, lowerLimit: {targetValue0}, upperLimit: {targetValue1}))"),
  BETWEEN("between", "a!isBetween(value: {targetField}, lowerLimit: {targetValue0}, upperLimit: {targetValue1})"),
  NOT_BETWEEN("not between", "not(a!isBetween(value: {targetField}, lowerLimit: {targetValue0}, upperLimit: {targetValue1}))");

  private final String displayName;
  private final String functionFormat;

  ValidationOperator(String displayName, String functionFormat) {
    this.displayName = displayName;
    this.functionFormat = functionFormat;
  }

  public String getDisplayName() {
    return this.displayName;
  }

  public String getFunctionFormat() {
    return this.functionFormat;
  }

  /**
   * Matching is exact and case-sensitive, so "Starts With" finds nothing, and a null label returns
   * null.
   */
  public static ValidationOperator getByDisplayName(String displayName) {
    return Arrays.stream(values()).filter(x -> x.getDisplayName().equals(displayName)).findFirst().orElse(null);
  }

  /**
   * Unlike valueOf, an unknown name gives null instead of an exception.
   */
  public static ValidationOperator getByName(String name) {
    return Arrays.stream(values()).filter(x -> x.name().equals(name)).findFirst().orElse(null);
  }

  /**
   * Compares the template's first functionName.length() characters with the whole argument,
   * ignoring case, so the argument works as a prefix: "a!startswith" gives STARTS_WITH and
   * "not(a!startsWith" gives DOES_NOT_START_WITH. "{targetField}" gives IS_EQUAL_TO, the first
   * such template, and a null argument throws on length().
   */
  public static ValidationOperator getByFunctionName(String functionName) {
    return Arrays.stream(values()).filter(x -> x.getFunctionFormat().regionMatches(true, 0, functionName, 0, functionName.length()))
        .findFirst().orElse(null);
  }

}
