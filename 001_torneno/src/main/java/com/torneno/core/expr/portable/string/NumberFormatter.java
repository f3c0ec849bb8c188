package com.torneno.core.expr.portable.string;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats ints with the locale's grouping and sign affixes, building the text backwards so that
 * digits can be produced from the lowest one up.
 */
public final class NumberFormatter {
  private static final int DEFAULT_GROUPING_SIZE = 3;

  private NumberFormatter() {}

  /**
   * Calculates a DecimalFormatSymbols and DecimalFormat for the locale and calls
   * {@link #formatTextNumeric(int, DecimalFormatSymbols, DecimalFormat)}
   */
  public static String formatTextNumeric(final int value, final Locale locale) {
    final DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);

    final NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
    // getNumberInstance is not guaranteed to return a DecimalFormat. Null here means grouping size
    // 3 and no prefix or suffix.
    final DecimalFormat decimalFormat =
        numberFormat instanceof DecimalFormat ? (DecimalFormat) numberFormat : null;

    return formatTextNumeric(value, decimalFormatSymbols, decimalFormat);
  }

  /**
   * Appends the digits of a number to a StringBuilder in reverse order (ones, then tens, then hundreds, etc),
   * inserting a grouping separator between groups. No sign, prefix or suffix is appended.
   *
   * @param value
   *          The number to append; must not be negative. Zero appends nothing.
   * @param sb
   *          The StringBuilder the numeric characters should be appended to.
   * @param groupSize
   *          This number of digits is appended before a grouping separator is appended.
   * @param groupSeparator
   *          The character appended between groups of digits.
   */
  private static void appendNumberInReverse(
      int value, StringBuilder sb, int groupSize, char groupSeparator) {
    // Example: value 1234567, groupSize 3, separator ',' appends "765,432,1", which reads
    // "1,234,567" once the caller reverses the buffer.
    for (int currentGroupSize = 0; value > 0; value /= 10) { // When value == 0, we're done
      if (currentGroupSize == groupSize) {
        if (value != 0) {
          sb.append(groupSeparator); // Next group is not last, so the separator is appended
        }
        currentGroupSize = 0;
      }
      currentGroupSize++;
      sb.append((char) ('0' + (value % 10))); // Character for the lowest digit
    }
  }

  /**
   * Formats value using the given DecimalFormatSymbols and DecimalFormat, applying the locale's grouping separator,
   * grouping size and positive/negative prefix and suffix. If no DecimalFormat is passed in, a grouping size of 3 is
   * assumed and no prefix or suffix is added. {@link Integer#MIN_VALUE} is formatted as "null".
   *
   * @param value
   *          The number to format.
   * @param dfs
   *          Supplies the grouping separator and the zero digit.
   * @param decimalFormat
   *          Supplies the grouping size and the prefixes and suffixes; may be null.
   * @return the formatted number
   */
  public static String formatTextNumeric(
      int value, DecimalFormatSymbols dfs, DecimalFormat decimalFormat) {
    // Math.abs(MIN_VALUE) is still negative, so the digit loop would append nothing and the value
    // would print as the zero digit.
    if (value == Integer.MIN_VALUE) {
      return "null"; // MIN_VALUE cannot be abs'd with int value
    }

    // The sign is represented by the prefix/suffix applied below
    final boolean negative = value < 0;
    value = Math.abs(value); // The value must not be negative for appendNumberInReverse

    // dfs is read even when decimalFormat is null, so it must never be null.
    final char groupSeparator = dfs.getGroupingSeparator();
    final int groupSize =
        (decimalFormat != null) ? decimalFormat.getGroupingSize() : DEFAULT_GROUPING_SIZE;

    CharSequence prefixOrSuffixReverse = "";

    // The number is built in reverse and reversed at the end
    final StringBuilder sb = new StringBuilder();
    // The suffix is appended reversed before the digits, and the prefix is kept for the end. After
    // the final reverse, both read in the right order around the number.
    if (decimalFormat != null) {
      if (negative) {
        // The assignment inside append is overwritten on the next line. Only the prefix survives
        // in prefixOrSuffixReverse.
        sb.append((prefixOrSuffixReverse = new StringBuilder(decimalFormat.getNegativeSuffix()).reverse()));
        prefixOrSuffixReverse = new StringBuilder(decimalFormat.getNegativePrefix()).reverse();
      } else {
        sb.append((prefixOrSuffixReverse = new StringBuilder(decimalFormat.getPositiveSuffix()).reverse()));
        prefixOrSuffixReverse = new StringBuilder(decimalFormat.getPositivePrefix()).reverse();
      }
    }

    final int digitsStart = sb.length();
    appendNumberInReverse(value, sb, groupSize, groupSeparator);
    final char zeroDigit = dfs.getZeroDigit();
    if (zeroDigit != '0') {
      // Shift the ASCII digits to the locale's digits, leaving the separators as they are
      for (int i = digitsStart; i < sb.length(); i++) {
        final char c = sb.charAt(i);
        if (c != groupSeparator) {
          sb.setCharAt(i, (char) (zeroDigit + (c - '0')));
        }
      }
    }

    if (sb.length() == 0) {
      // Nothing was appended, so the value is zero
      sb.append(dfs.getZeroDigit());
    }

    // The prefix goes last here so that it comes first after the reverse. Example: -1234 with
    // prefix "-" gives "432,1-", which becomes "-1,234".
    sb.append(prefixOrSuffixReverse);
    sb.reverse(); // Restore the normal reading order
    return sb.toString();
  }
}
