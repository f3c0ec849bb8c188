package com.torneno.core;

/**
 * The values are the literal map keys. Changing one changes which entry is read from a locale
 * configuration map.
 */
public final class LocaleConstants {
  private LocaleConstants() {
    // not instantiable
  }

  // Locale date format configuration keys.

  /**
   * Key specifying the Java {@link java.text.DateFormat} date format located
   * within a date/time format configuration {@link java.util.Map}.
   */
  public static final String DATE_KEY = "date";

  /**
   * Key specifying the Java {@link java.text.DateFormat} time format located
   * within a date/time format configuration {@link java.util.Map}.
   */
  public static final String TIME_KEY = "time";

  // Locale character configuration keys.

  /**
   * Key specifying the Java {@link java.text.DecimalFormatSymbols decimal separator}
   * located within a localized character {@link java.util.Map}.
   */
  public static final String DECIMAL_SEPARATOR_KEY = "decimalSeparator";

  /**
   * Key specifying the Java {@link java.text.DecimalFormatSymbols grouping separator}
   * located within a localized character {@link java.util.Map}.
   */
  public static final String GROUPING_SEPARATOR_KEY = "groupingSeparator";

  /**
   * Key specifying the list separator character located within a localized
   * character {@link java.util.Map}.
   */
  public static final String LIST_SEPARATOR_KEY = "listSeparator";
}
