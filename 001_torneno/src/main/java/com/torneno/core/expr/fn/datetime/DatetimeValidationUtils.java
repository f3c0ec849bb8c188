package com.torneno.core.expr.fn.datetime;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.storage.StorageIntegerDate;
import com.torneno.core.expr.portable.storage.StorageIntegerTime;
import com.torneno.core.util.FluentDictionary;
import com.torneno.util.BundleUtils;

import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Utility methods used to validate a date / time object.
 */
public final class DatetimeValidationUtils {

  // The minimum year accepted by the date picker component.
  public static final int MIN_YEAR = 1753;

  // The maximum year accepted by the date picker component.
  public static final int MAX_YEAR = 9999;

  public static final int DATE_PICKER_FORMAT = 3;

  public static final int TIME_PICKER_FORMAT = 3;

  private static final String BUNDLE_NAME = "appian.system.scripting-functions.resource_appian_internal";
  private static final String DATE_LARGE_KEY = "sysrule.datePicker.largeDateValidation";
  private static final String DATE_SMALL_KEY = "sysrule.datePicker.smallDateValidation";
  private static final String DATE_FORMAT_KEY = "sysrule.datePicker.placeholder";

  // Private constructor
  private DatetimeValidationUtils() {
    // Throwing keeps even reflective instantiation from succeeding.
    throw new IllegalStateException("Utility class");
  }

  /**
   * Typically returns a dictionary consisting of the date and the error message.
   *
   * @param date - The date to add into the Appian Dictionary
   * @param message - The error message to add into the Appian Dictionary
   * @return A dictionary consisting of the date and the error message.
   */
  public static Dictionary validationResultDate(Date date, String message) {
    // formatMessage passes a null date here when the year is out of range.
    Integer dateValue = StorageIntegerDate.getInstance().fromTypedValueStorage(Type.INTEGER, date);
    // The result always has both keys. "message" holds a null string when the date is accepted.
    return FluentDictionary.create().put("value", Type.DATE.valueOf(dateValue)).put("message", Type.STRING.valueOf(message)).toDictionary();
  }

  /**
   * Typically returns a dictionary consisting of the time and the error message.
   *
   * @param date - The time to add into the Appian Dictionary
   * @param message - The error message to add into the Appian Dictionary
   * @return A dictionary consisting of the time and the error message.
   */
  public static Dictionary validationResultTime(Date date, String message) {
    Integer dateValue = StorageIntegerTime.getInstance().fromTypedValueStorage(Type.INTEGER, date);
    return FluentDictionary.create().put("value", Type.TIME.valueOf(dateValue)).put("message", Type.STRING.valueOf(message)).toDictionary();
  }

  /**
   * Retrieves a string from the bundle resource. This particular string has an argument that needs to be formatted.
   *
   * @param key - The key of the string to be retrieved from the bundle resource.
   * @param locale - The locale to use to hit the correct bundle resource.
   * @param control - The means of obtaining a Properties-based callback used to load resource bundles.
   * @param argument - An argument belonging to the string retrieved from the bundle resource.
   * @return A string to be used to validate a date / time object.
   */
  public static String getI18nStringFromBundle(String key, Locale locale, ResourceBundle.Control control, String argument) {
    // The format placeholder text is fetched first and passed as the second message argument,
    // after the caller's argument. The bundle is resolved twice with the same name, locale and
    // control.
    String dateFormat = BundleUtils.getText(ResourceBundle.getBundle(BUNDLE_NAME, locale, control), DATE_FORMAT_KEY, null);
    // The argument and the date format placeholder are the message arguments
    Object[] date = new Object[] { argument, dateFormat };
    return BundleUtils.getText(ResourceBundle.getBundle(BUNDLE_NAME, locale, control), key, date);
  }

  /**
   * If the year of a date is in the range of 1753 to 9999, a message is not provided, otherwise an error message will be provided. A dictionary is
   * returned containing the date (or null when the year is out of range) and this message.
   *
   * @param d - The date containing the year to validate.
   * @param year - The year to evaluate. If this number is less than 1753 or greater than 9999, a message will be provided, otherwise no message will be
   *        provided.
   * @param locale - The locale to use to hit the correct bundle resource.
   * @param control - The means of obtaining a Properties-based callback used to load resource bundles.
   * @param originalDateStr - The original string representation of the date.
   * @return A dictionary which contains the value and the message.
   */
  public static Dictionary formatMessage(Date d, int year, Locale locale, ResourceBundle.Control control, String originalDateStr) {
    // Both bounds are inclusive, so 1753 and 9999 pass. The year is taken from the caller, not
    // from d, so the caller must keep the two consistent.
    if (year < MIN_YEAR) {
      String message = getI18nStringFromBundle(DATE_SMALL_KEY, locale, control, originalDateStr);
      // An out-of-range date is dropped, and only the message is returned.
      return validationResultDate(null, message);
    } else if (year > MAX_YEAR) {
      String message = getI18nStringFromBundle(DATE_LARGE_KEY, locale, control, originalDateStr);
      return validationResultDate(null, message);
    } else {
      return validationResultDate(d, null);
    }
  }

}
