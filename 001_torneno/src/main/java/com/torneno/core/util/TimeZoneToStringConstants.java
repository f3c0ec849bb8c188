/*
 * Holds fixed time zone values: the canonical GMT zone id, its display text, and a list of
 * language codes marked as non-GMT. The list is also offered as an array for Objective-C callers.
 */
package com.torneno.core.util;

import com.google.j2objc.annotations.ObjectiveCName;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class TimeZoneToStringConstants {

  private static final String CANONICAL_GMT_TIMEZONE_ID = "Etc/GMT";
  private static final String GMT_TIMEZONE_DISPLAY = "GMT+00:00";

  /**
   * Each code passes through Locale, so the list holds the form Locale.getLanguage() reports and
   * compares equal to other values from that method.
   */
  private static final List<String> NON_GMT_LANGUAGES =
      Stream.of("ar", "he").map(language -> new Locale(language).getLanguage()).collect(Collectors.toList());

  private TimeZoneToStringConstants() {}

  @ObjectiveCName("canonicalGmtTimeZoneId")
  public static String getCanonicalGmtTimeZoneId(){
    return CANONICAL_GMT_TIMEZONE_ID;
  }

  @ObjectiveCName("gmtTimeZoneDisplay")
  public static String getGmtTimeZoneDisplay() {
    return GMT_TIMEZONE_DISPLAY;
  }

  public static List<String> getNonGmtLanguages() {
    return NON_GMT_LANGUAGES;
  }

  @ObjectiveCName("nonGmtLanguages")
  public static String[] getNonGmtLanguagesAsArray() {
    // Returns a new array on each call, while getNonGmtLanguages returns the same list instance
    // every time.
    return NON_GMT_LANGUAGES.toArray(new String[0]);
  }
}
