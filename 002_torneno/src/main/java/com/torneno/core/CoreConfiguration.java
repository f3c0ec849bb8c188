/*
 * Exposes the core settings as typed getters, most of which read a named property through the
 * inherited getBoolean, getInt or getLong lookup with a default value beside each key. Exponent
 * digits take an extra path: a test override field is checked first, then the property, whose
 * default depends on the platform's file separator, and the result is clamped to 0..3. Several
 * feature flags are private static booleans that no code in this class assigns, so their getters
 * return false without reading any property.
 */
package com.torneno.core;

import com.torneno.common.config.AbstractConfiguration;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class CoreConfiguration extends AbstractConfiguration {

  public CoreConfiguration() {
    // Hands the key "conf.core" to the base configuration; every key below is resolved through
    // that base class's lookups.
    super("conf.core");
  }

  private static final String ENABLED = "enabled";
  public static final boolean ENABLED_DEFAULT = true;

  private static final String CAST_USERNAME_QUOTES = "cast.username.quotes";
  public static final boolean CAST_USERNAME_QUOTES_DEFAULT = false;

  private static final String SELECT_NULL_FROM_INVALID_LIST = "SELECT_NULL_FROM_INVALID_LIST";
  public static final boolean SELECT_NULL_FROM_INVALID_LIST_DEFAULT = false;

  private static final String SELECT_NULL_FROM_INVALID_FIELD = "SELECT_NULL_FROM_INVALID_FIELD";
  public static final boolean SELECT_NULL_FROM_INVALID_FIELD_DEFAULT = false;

  private static final String RULE_COUNT_LIMIT = "RULE_COUNT_LIMIT";
  public static final int RULE_COUNT_LIMIT_DEFAULT = 1000;

  private static final String RULE_DEPTH_LIMIT = "RULE_DEPTH_LIMIT";
  public static final int RULE_DEPTH_LIMIT_DEFAULT = 20;

  private static final String FUNCTIONAL_RULE_COUNT_LIMIT = "FUNCTIONAL_RULE_COUNT_LIMIT";
  public static final int FUNCTIONAL_RULE_COUNT_LIMIT_DEFAULT = 1000;

  private static final String LOG_PERFORMANCE_EVERY = "perf.log.every";
  public static final int LOG_PERFORMANCE_EVERY_DEFAULT = 1_000;

  private static final String EXPONENT_POSITIVE = "exponent.positive.internal";
  public static final boolean EXPONENT_POSITIVE_DEFAULT = true;

  private static final String EXPONENT_DIGITS = "exponent.digits.internal";
  public static final int EXPONENT_DIGITS_DEFAULT_SYSTEM_DEPENDENT = -1; // system dependent, see getExponentDigitsDefault()
  public static final int EXPONENT_DIGITS_DEFAULT_LINUX = 2;
  public static final int EXPONENT_DIGITS_DEFAULT_WINDOWS = 3;

  /**
   * Written only by setExponentDigits; any value of 0 or more short-circuits getExponentDigits,
   * and setting a negative value again makes the getter read the property.
   */
  private int exponentDigits = -1;  // override value; negative means read from the property

  private static final String ARBITRARY_DOMAINS_SUPPORTED = "expr.domain.arbitrary";
  private static final boolean ARBITRARY_DOMAINS_SUPPORTED_DEFAULT = false;

  private static final String MAX_DEREFERENCE_COUNT = "internal.MAX_DEREFERENCE_COUNT";
  private static final int MAX_DEREFERENCE_COUNT_DEFAULT = 100000;

  private static final String OBJECT_SYNCHRONIZATION_TIMER_MS = "internal.OBJECT_SYNCH_MS";
  /**
   * Twenty minutes converted to milliseconds gives 1,200,000, which
   * getObjectSynchronizationTimerMs uses as its default.
   */
  private static final long OBJECT_SYNCHRONIZATION_DEFAULT = TimeUnit.MILLISECONDS.convert(20,TimeUnit.MINUTES);

  private static final String OBJECT_SYNCHRONIZATION_COUNT = "internal.OBJECT_SYNCH_COUNT";
  private static final int OBJECT_SYNCHRONIZATION_COUNT_DEFAULT = 3;

  /**
   * Allow users to toggle exponent representation from E+ss (positive) to E-ss (negative).
   */
  public boolean isExponentPositive() {
    return getBoolean(EXPONENT_POSITIVE, EXPONENT_POSITIVE_DEFAULT);
  }

  /**
   * Allow users to specify between 0 (only one digit required) and 3 (always three digits) exponent digits.
   * Values outside that range are clamped to it.
   */
  public int getExponentDigits() {
    // The override is returned as set, before the clamp below, so setExponentDigits(5) makes this
    // method return 5.
    if (exponentDigits >= 0) return exponentDigits;

    // With no override, the default passed to the lookup is 2 or 3 depending on the platform,
    // chosen by getExponentDigitsDefault.
    int digits = getInt(EXPONENT_DIGITS, getExponentDigitsDefault());

    // Clamps the configured value into 0..3, so a property of -2 yields 0 and a property of 7
    // yields 3.
    if (digits < 0) return 0;
    if (digits > 3) return 3;
    return digits;
  }

  /**
   * This method exists for testing and temporarily setting this value.
   * You should not call this method from production code.
   * 
   * @param exponentDigits Desired exponent value.
   */
  @VisibleForTesting
  public void setExponentDigits(int exponentDigits) {
    this.exponentDigits = exponentDigits;
  }

  private int getExponentDigitsDefault() {
    // A '/' separator gives 2 digits; any other separator, such as the backslash on Windows, gives
    // 3.
    return File.separatorChar == '/' ? EXPONENT_DIGITS_DEFAULT_LINUX : EXPONENT_DIGITS_DEFAULT_WINDOWS;
  }

  public boolean isEnabled() {
    return getBoolean(ENABLED, ENABLED_DEFAULT);
  }

  public boolean isArbitraryDomainSupported() {
    return getBoolean(ARBITRARY_DOMAINS_SUPPORTED, ARBITRARY_DOMAINS_SUPPORTED_DEFAULT);
  }

  public boolean isSelectNullFromInvalidList() {
    return getBoolean(SELECT_NULL_FROM_INVALID_LIST, SELECT_NULL_FROM_INVALID_LIST_DEFAULT);
  }

  public boolean isSelectNullFromInvalidField() {
    return getBoolean(SELECT_NULL_FROM_INVALID_FIELD, SELECT_NULL_FROM_INVALID_FIELD_DEFAULT);
  }

  public int getRuleCountLimit() {
    return getInt(RULE_COUNT_LIMIT, RULE_COUNT_LIMIT_DEFAULT);
  }

  public int getRuleDepthLimit() {
    return getInt(RULE_DEPTH_LIMIT, RULE_DEPTH_LIMIT_DEFAULT);
  }

  public int getFunctionalRuleCountLimit() {
    return getInt(FUNCTIONAL_RULE_COUNT_LIMIT, FUNCTIONAL_RULE_COUNT_LIMIT_DEFAULT);
  }

  public boolean isCastUsernameQuotes() {
    return getBoolean(CAST_USERNAME_QUOTES, CAST_USERNAME_QUOTES_DEFAULT);
  }

  public int getLogPerformanceEvery() {
    return getInt(LOG_PERFORMANCE_EVERY, LOG_PERFORMANCE_EVERY_DEFAULT);
  }

  /**
   * These flags are not backed by properties; since nothing in this class changes them, each of
   * the four getters below always returns false.
   */
  private static boolean REFERENCES_SUPPORTED = false;
  private static boolean TYPE_CONSTRUCTOR_SUPPORTS_NON_RECORDS = false;
  private static boolean SUPPORT_AT_ATTRIBUTE_FIELDS = false;
  private static boolean SUPPORT_ATTRIBUTE_FIELDS = false;

  public boolean isReferenceSupported() {
    return REFERENCES_SUPPORTED;
  }

  public boolean isTypeConstructorSupportingNonRecords() {
    return TYPE_CONSTRUCTOR_SUPPORTS_NON_RECORDS;
  }

  public boolean isSupportAttributeFields() {
    return SUPPORT_ATTRIBUTE_FIELDS;
  }

  public boolean isSupportAtAttributeFields() {
    return SUPPORT_AT_ATTRIBUTE_FIELDS;
  }

  public int getMaxDereferenceCount() {
    return getInt(MAX_DEREFERENCE_COUNT, MAX_DEREFERENCE_COUNT_DEFAULT);
  }
  
  /**
   * Like the flags above, fixed at false and returned by the static isUnionIndexingEnabled, which
   * callers can use without a configuration instance.
   */
  private static boolean UNION_INDEXING_ENABLED = false;

  /**
   * The default here is the 1,200,000 ms computed above; the value is read as a long, unlike the
   * int settings.
   */
  public long getObjectSynchronizationTimerMs() {
    return getLong(OBJECT_SYNCHRONIZATION_TIMER_MS, OBJECT_SYNCHRONIZATION_DEFAULT);
  }

  public int getObjectSynchronizationCount() {
    return getInt(OBJECT_SYNCHRONIZATION_COUNT, OBJECT_SYNCHRONIZATION_COUNT_DEFAULT);
  }

  public static boolean isUnionIndexingEnabled() {
    return UNION_INDEXING_ENABLED;
  }
}
