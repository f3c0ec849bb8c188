package com.torneno.core.expr.fn.text;

import com.google.common.annotations.GwtCompatible;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Formats numbers with spreadsheet-style text format codes. Sections separated by ';' are for
 * positive, negative and zero values. A section may start with a bracketed condition such as
 * [<=10], or with a tag that is handed to the ColorFormatter.
 */
@GwtCompatible
public class SimpleText {
  private static final String NA = "N/A";
  private static final String EMPTY_STRING = "";
  private static final ColorFormatter DEFAULT_FORMATTER = new NoColorFormatter();

  /**
   * Formats a numeric value as a text based on a given format, without applying any color formatting
   * 
   * @param format
   *          a format string
   * @param value
   *          the value to format
   * @param numberFormatter
   *          locale dependent number formatter
   * @return the formatted text representing the given value
   */
  public static String doubleToText(String format, Double value,
      NumberFormatter numberFormatter) {
    return doubleToText(format, value, DEFAULT_FORMATTER, numberFormatter);
  }

  /**
   * Format a decimal value according to the provided format code.
   * 
   * @param format
   *          the format code
   * @param value
   *          a Double value
   * @param colorFormatter
   *          formatter of color for the found numeric value
   * @param numberFormatter
   *          locale dependent number formatter
   * @return the formatted string or "" if the format code is empty
   */
  public static String doubleToText(String format, Double value,
      ColorFormatter colorFormatter, NumberFormatter numberFormatter) {
    // An empty format returns before any splitting; format must not be null.
    if (0 == format.length()) {
      return "";
    }
    // Split format on semicolon
    LinkedList<String> formats = Lists.newLinkedList();
    // String.split drops trailing empty strings, so "0;" yields one section and ";0" yields two
    // ("" and "0").
    String[] split = format.split(";");
    for (int i = 0; i < split.length; i++) {
      formats.add(split[i]);
    }
    String currentFormat = null;
    // Operands are tried in enum order, and the first matching conditional section wins, returned
    // without its tag. Each pass also removes that operand's non-matching sections, so positions
    // shift for the fallback below. For example, "[>100]0.0;0;-0" with 5 leaves "0" as positive
    // and "-0" as negative.
    for (CriteriaOperand c : CriteriaOperand.values()) {
      currentFormat = applyTextCriteria(c, formats, value, numberFormatter);
      if (null != currentFormat) {
        break;
      }
    }
    if (null == currentFormat) {
      String positive, negative, zero;
      int length = formats.size();
      // No section left: the empty text. One section: negatives get a '-' inserted after any
      // leading tag. Two sections: zero uses the positive one. Sections past the third are ignored.
      switch (length) {
      case 0:
        return EMPTY_STRING;
      case 1:
        positive = formats.get(0);
        int tagEnd = positive.startsWith("[") ? positive.indexOf(']') + 1 : 0;
        negative = positive.substring(0, tagEnd) + "-" + positive.substring(tagEnd);
        zero = positive;
        break;
      case 2:
        positive = formats.get(0);
        negative = formats.get(1);
        zero = positive;
        break;
      default:
        positive = formats.get(0);
        negative = formats.get(1);
        zero = formats.get(2);
        break;
      }
      // Zero and sign are decided through the formatter's criteria, so a value within its
      // tolerance of 0 takes the zero section.
      if (numberFormatter.getCriteria().eq(0.0, value)) {
        currentFormat = zero;
      } else if (numberFormatter.getCriteria().lt(value, 0.0)) {
        currentFormat = negative;
      } else {
        currentFormat = positive;
      }
    }
    return doubleToTextFormat(currentFormat, value, colorFormatter, numberFormatter);
  }

  /**
   * @param c
   *          criteria operand
   * @param formats
   *          a list of textFormat
   * @param value
   *          value the value to format
   * @param numberFormatter
   *          locale dependent number formatter
   * @return first criteria textFormat part that passes the test
   */
  private static String applyTextCriteria(CriteriaOperand c, LinkedList<String> formats, Double value,
      NumberFormatter numberFormatter) {
    // Keep the first format whose criterion holds; drop the other formats using this operand.
    boolean useFormat = true;
    String foundFormat = null;
    Iterator<String> it = formats.iterator();
    while (it.hasNext()) {
      // Check for tag in format string
      String oformat = it.next();
      // Sections without a leading '[' or a closing ']' are never conditional and stay in the
      // list.
      if (0 < oformat.length() && '[' == oformat.charAt(0)) {
        int right = oformat.indexOf(']');
        if (0 <= right) {
          String tag = oformat.substring(1, right).toLowerCase();
          String format = oformat.substring(right + 1);
          String filter = c.getFilter();
          // Tags whose text does not start with this operand, such as colour names, are left in
          // place.
          if (tag.startsWith(filter)) {
            tag = tag.substring(filter.length());
            double rs;
            try {
              // An unparsable threshold becomes NaN instead of throwing.
              rs = Double.parseDouble(tag);
            } catch (NumberFormatException nfe) {
              rs = Double.NaN;
            }
            // The value is compared first and the threshold second, so [<10] matches values below
            // 10. Only the first match is kept; later matches with the same operand are removed.
            if (useFormat && c.compare(numberFormatter.getCriteria(), value, rs)) {
              foundFormat = format;
              useFormat = false;
              continue;
            }
            it.remove();
          }
        }
      }
    }
    return foundFormat;
  }

  /**
   * @param format
   *          an single part of the textFormat string
   * @param value
   *          value the value to format
   * @param colorFormatter
   *          formatter of color for the found numeric value
   * @param numberFormatter
   *          locale dependent number formatter
   * @return formatted value according to given format and locale
   */
  private static String doubleToTextFormat(String format, Double value, ColorFormatter colorFormatter,
      NumberFormatter numberFormatter) {
    // Use only the appropriate format rule.
    if ((0 != format.length()) && ('[' == format.charAt(0))) {
      int right = format.indexOf(']');
      if (0 <= right) {
        String tag = format.substring(1, right).toLowerCase();
        format = format.substring(right + 1);
        // Add text modifier at the beginning
        StringBuilder sbLeft = new StringBuilder(); 
        // Add at the end
        StringBuilder sbRight = new StringBuilder();
        // The colour formatter may fill a prefix and a suffix; the output is prefix, number,
        // suffix.
        colorFormatter.format(sbLeft, sbRight, tag, format);
        sbLeft.append(formatTextNumeric(value, format, numberFormatter));
        sbLeft.append(sbRight);
        return sbLeft.toString();
      }else {
        return formatTextNumeric(value, format, numberFormatter); 
      }
    }else{
      return formatTextNumeric(value, format, numberFormatter);  
    }
  }

  private static String formatTextNumeric(Double number, String format, NumberFormatter numberFormatter) {
    /**
     * Handle some special cases first
     */
    if (0 == format.length()) {
      // An empty section prints only the whole part, and prints nothing for zero.
      return (numberFormatter.getCriteria().ne(0.0, number.doubleValue())) ? Integer.toString(numberFormatter
          .toleranceFloor(number.doubleValue())) : "";
    }
    // NaN and infinite values print N/A instead of digits.
    if ((number == null) || Double.isNaN(number) || (Double.POSITIVE_INFINITY == number)
        || (Double.NEGATIVE_INFINITY == number)) {
      return NA;
    }

    // Handle % by multiplying the number by 100
    if (-1 != format.indexOf('%')) {
      // A '%' anywhere in the section scales the value, so 0.25 with "0%" gives "25%".
      number = number * 100;
    }

    // Handle ? by mapping it to #
    format = format.replace('?', '#');

    // Replace the _ with a space and skip the following character
    char[] form = format.toCharArray();
    StringBuilder sb = new StringBuilder();
    // '_' writes one space and drops the following character, so "0_)" formats like "0 ".
    for (int i = 0; i < form.length; ++i) {
      if ('_' != form[i]) {
        sb.append(form[i]);
      } else {
        sb.append(' ');
        ++i;
      }
    }
    format = sb.toString();
    // The left and right side of the decimal point
    String left = format;
    String right = null;

    // Find the decimal position
    int decimal = format.indexOf('.');

    // Take the absolute value of negative numbers, but remember
    // it
    boolean negative = false;
    // The sign is dropped here; it is printed only where the section contains '-' or '+'.
    if (numberFormatter.getCriteria().lt(number, 0.0)) {
      number = Math.abs(number);
      negative = true;
    }

    // Grab the left and right of the format if applicable
    if (-1 != decimal) {
      // Everything after the first '.' forms the fraction format; later dots are literals there.
      right = format.substring(Math.min(format.length(), decimal + 1));
      left = format.substring(0, decimal);
    }

    // Build the left side
    StringBuilder sbleft = new StringBuilder();

    // Take the floor of the number for formatting purposes
    double whole = Math.floor(number);
    double remainder = numberFormatter.toleranceMod(number, 1.0);
    // Although this is probably a rounding error, continue
    // formatting
    // as if the fraction part actually rolled over into the
    // whole part.
    if (numberFormatter.getCriteria().eq(remainder * 10.0, 10.0)) {
      remainder = 0.0;
      whole += 1;
    }
    /**
     * Call the left side format method with the left format reversed, as it is parsed right to left.
     */
    formatLeft(numberFormatter, whole, reverse(left), negative, sbleft);
    // A fully swallowed value with no fraction still shows "0": 0 with "#" gives "0".
    if ((0 == sbleft.length()) && (null == right)) {
      sbleft.append('0');
    }
    if (null == right) {
      return sbleft.toString();
    }
    sbleft.append(numberFormatter.getDecimal());

    // Parse the right half
    formatRight(numberFormatter, remainder, right, sbleft);
    return sbleft.toString();
  }

  /**
   * Format the whole number portion of the value, modifying the StringBuilder passed by reference.
   * 
   * @param numberFormatter
   *          number formatter
   * @param number
   *          the whole number to format
   * @param form
   *          the left side format
   * @param negative
   *          true if the number being formatted has a negative value
   * @param sb
   *          the string output will be appended to this StringBuilder
   */
  private static void formatLeft(NumberFormatter numberFormatter, double number, String form, boolean negative,
      StringBuilder sb) {
    // If the format is used up, put the rest of the number (if not 0)
    if (0 == form.length()) {
      sb.append((numberFormatter.getCriteria().ne(0.0, number)) ? Integer.toString(numberFormatter
          .toleranceFloor(number)) : EMPTY_STRING);
      return;
    }
    // Create the next format and grab the first character
    char f = form.charAt(0);
    form = form.substring(Math.min(form.length(), 1));

    // Check the first character
    switch (f) {
    case '0':
      // Rightmost digit. Since this is parsing right to left a 0
      // indicates that the number must wholly be shown.
    {
      // '0' always prints a digit, zero included, so 5 with "000" gives "005".
      formatLeft(numberFormatter, Math.floor(number / 10.0), form, negative, sb);
      sb.append(firstSignificantDigit(numberFormatter, number));
    }
      break;
    case '#':
      // Rightmost digit. A # can be swallowed to the right.
    {
      // '#' prints nothing once the value is used up, so 5 with "##0" gives "5".
      if (numberFormatter.getCriteria().eq(0.0, number)) {
        formatLeft(numberFormatter, 0.0, form, negative, sb);
        break;
      }
      formatLeft(numberFormatter, Math.floor(number / 10.0), form, negative, sb);
      sb.append(firstSignificantDigit(numberFormatter, number));
    }
      break;
    case '*':
      // Rightmost digit. A * is shown itself when there is no number left.
    {
      // '*' prints itself in place of a missing digit, so 5 with "**0" gives "**5".
      if (numberFormatter.getCriteria().eq(0.0, number)) {
        formatLeft(numberFormatter, 0.0, form, negative, sb);
        sb.append('*');
        break;
      }
      formatLeft(numberFormatter, Math.floor(number / 10.0), form, negative, sb);
      sb.append(firstSignificantDigit(numberFormatter, number));
    }
      break;
    case ',':
      // Check if the number will be cut off. It will only be
      // displayed if there
      // is still some number to show.
      formatLeft(numberFormatter, number, form, negative, sb);
      // The remaining form holds the characters to the left. A separator appears only if digits
      // remain or a '0' lies further left. Each ',' inserts one separator at its own position
      // only, so 1234567 with "#,##0" gives "1234,567".
      if (0 <= form.indexOf('0') || (numberFormatter.getCriteria().ne(0.0, number))) {
        sb.append(numberFormatter.getGrouping());
      }
      break;
    case '$':
    case '-':
    case '+':
      // All these just swallow up the number or continue cutting it
      // down
      // to a 0, depending on the other characters on the left of
      // this
      // one.
    {
      ;
      // Only this '+' reflects the sign; any '+' further left sees a non-negative value.
      if ('+' == f) {
        formatLeft(numberFormatter, number, form, false, sb);
      } else {
        formatLeft(numberFormatter, number, form, negative, sb);
      }
    }

      // Append the character at the end
      switch (f) {
      case '+':
        // Put the appropriate negative or positive sign
        if (negative) {
          sb.append('-');
        } else {
          sb.append('+');
        }
        break;
      case '-':
        // Put a - if the number is negative
        sb.append('-');
        break;
      case '$':
        sb.append('$');
        break;
      }
      break;
    case '"':
      // Skip everything until the next "
    {
      int next = form.indexOf('"');
      if (-1 == next) {
        formatLeft(numberFormatter, number, form, negative, sb);
        break;
      }
      formatLeft(numberFormatter, number, form.substring(Math
          .min(form.length(), next + 1)), negative, sb);
      // Add this literal at the left side, rather than at
      // the right as usual.
      form = form.substring(0, next);
      sb.append(reverse(form));
    }
      break;
    default:
      // Swallow the number and put the char at the end.
      formatLeft(numberFormatter, number, form, negative, sb);
      sb.append(f);
      break;
    }
  }

  /**
   * Format the fraction portion of the value, modifying the StringBuilder passed by reference.
   * 
   * @param numberFormatter
   *          number formatter
   * @param number
   *          the fraction portion of the number
   * @param form
   *          the right format
   * @param sb
   *          the StringBuilder that the string will be appended to
   */
  private static void formatRight(NumberFormatter numberFormatter, double number, String form, StringBuilder sb) {
    // Exit if there is no more format to string together
    if (0 == form.length()) {
      sb.append(EMPTY_STRING);
      return;
    }
    // Grab the first character and recursively call the function.
    char f = form.charAt(0);
    form = form.substring(Math.min(form.length(), 1));

    // Check the first character
    switch (f) {
    case '0':
      // Leftmost digit of the fraction. Consume it regardless
    {
      // Each '0' prints one fraction digit and shifts the remainder by one place.
      number = firstSignificantDecimalDigit(sb, numberFormatter, number);
      formatRight(numberFormatter, number, form, sb);
    }
      break;
    case '#':
      // Leftmost digit of the fraction.
    {
      // If there are 0 remaining, then put a 0
      if (numberFormatter.getCriteria().eq(0.0, number)) {
        sb.append('0');
        formatRight(numberFormatter, 0.0, form, sb);
        break;
      }
      number = firstSignificantDecimalDigit(sb, numberFormatter, number);
      formatRight(numberFormatter, number, form, sb);
    }
      break;
    case ',':
      // Put the grouping separator
    {
      sb.append(numberFormatter.getGrouping());
      formatRight(numberFormatter, number, form, sb);
    }
      break;
    case '$':
    case '-':
      // Put the character and continue with the same number
    {
      switch (f) {
      default:
      case '-':
        sb.append('-');
        break;
      case '$':
        sb.append('$');
        break;
      }
      formatRight(numberFormatter, number, form, sb);
    }
      break;
    case '"':
      // Skip everything until the next "
    {
      int next = form.indexOf('"');
      if (-1 == next) {
        sb.append(form);
        break;
      }
      sb.append(form.substring(0, next));
      form = form.substring(Math.min(form.length(), next + 1));
      formatRight(numberFormatter, number, form, sb);
    }
      break;
    default:
      // Swallow the number regardless, and put the char.
      sb.append(f);
      formatRight(numberFormatter, number, form, sb);
      break;
    }
  }

  /**
   * Get the first significant decimal digit for a number (first number after the decimal place) and also append that to
   * the end of a StringBuilder.
   * 
   * @param sb
   *          StringBuilder for the output string
   * @param nf
   *          Utility class to fix rounding errors
   * @param d
   *          The input Double number
   * @return the number shifted by one decimal place, or 0.0 if the digit was rounded up
   */
  private static double firstSignificantDecimalDigit(StringBuilder sb, NumberFormatter nf, double d) {
    // Shifting moves the next fraction digit into the units place. For 0.25 this gives 2.5 (digit
    // 2), then 25 mod 10 = 5 (digit 5).
    double number = d * 10.0;

    // Account for rounding errors before taking the digit
    double mm = nf.toleranceMod(number, 10.0);
    int digit = nf.toleranceFloor(mm);

    // If the digit was rounded up by the tolerance, the rest of the fraction is dropped.
    double mathDigit = Math.floor(mm);

    sb.append(Character.forDigit(digit, 10));
    // If the tolerance floor rounded the digit up, as 2.9999 becomes 3, the rest of the fraction
    // counts as zero so no run of 9s follows.
    return ((double) digit > mathDigit) ? 0.0 : number;
  }

  /**
   * Get the first significant digit for a number. This is an integer between 0 and 9. The rounding must already be
   * taken into account.
   * 
   * @param nf
   *          Utility class to fix rounding errors
   * @param d
   *          The input Double number
   * @return The digit as a character
   */
  private static char firstSignificantDigit(NumberFormatter nf, double d) {
    // Take the last digit
    int digit = nf.toleranceFloor(nf.toleranceMod(d, 10.0));
    return Character.forDigit(digit, 10);
  }

  /**
   * This is a modified reverse function that preserves Unicode characters in the input string
   * 
   * @param s
   *          The unicode string to reverse
   * @return The reversed string including unicode
   */
  private static final String reverse(String s)

  {
    char[] value = s.toCharArray();

    boolean hasSurrogate = false;

    char temp, temp2, c1, c2;

    int i;

    int n = value.length - 1;

    // Swaps pairs from the middle outward; for an odd length the middle character stays put.
    for (int j = (n - 1) >> 1; j >= 0; --j)
    {
      temp = value[j];

      temp2 = value[n - j];

      if (!hasSurrogate)

        hasSurrogate = ((temp >= Character.MIN_SURROGATE)

        && (temp <= Character.MAX_SURROGATE))

        ||

        ((temp2 >= Character.MIN_SURROGATE)

        && (temp2 <= Character.MAX_SURROGATE));

      value[j] = temp2;

      value[n - j] = temp;
    }

    // Reversal leaves each surrogate pair low-then-high; swapping them back keeps supplementary
    // characters intact. Keeping i below n keeps i + 1 in bounds.
    if (hasSurrogate)

      for (i = 0; i < n; ++i)
      {
        c2 = value[i];

        if (Character.isLowSurrogate(c2))
        {
          c1 = value[i + 1];

          if (Character.isHighSurrogate(c1))
          {
            value[i++] = c1;

            value[i] = c2;
          }
        }
      }

    return String.valueOf(value);
  }

  /**
   * A simple enum that encapsulates the criteria operators of conditional format sections like [<=10]. Operators come
   * before the shorter operators they start with, so that for example "<=" is not read as "<".
   */
  private enum CriteriaOperand {
    EQ("=") {
      @Override
      boolean compare(Criteria c, double x, double y) {
        return c.eq(x, y);
      }
    },
    NE("<>") {
      @Override
      boolean compare(Criteria c, double x, double y) {
        return c.ne(x, y);
      }
    },
    LET("<=") {
      @Override
      boolean compare(Criteria c, double x, double y) {
        return c.let(x, y);
      }
    },
    LT("<") {
      @Override
      boolean compare(Criteria c, double x, double y) {
        return c.lt(x, y);
      }
    },
    GET(">=") {
      @Override
      boolean compare(Criteria c, double x, double y) {
        return c.get(x, y);
      }
    },
    GT(">") {
      @Override
      boolean compare(Criteria c, double x, double y) {
        return c.gt(x, y);
      }
    };
    abstract boolean compare(Criteria c, double x, double y);

    private final String filter;

    CriteriaOperand(String filter) {
      this.filter = filter;
    }

    String getFilter() {
      return filter;
    }
  }

  /**
   * Formats the color for the tag of a format section
   */
  public interface ColorFormatter {
    /**
     * Implementations write a prefix into sbLeft and a suffix into sbRight. The tag is lowercased,
     * and format is the section without its tag.
     */
    void format(StringBuilder sbLeft, StringBuilder sbRight, String tag, String format);
  }

  public interface Criteria {
    boolean eq(double x, double y);

    boolean ne(double x, double y);

    boolean let(double x, double y);

    boolean lt(double x, double y);

    boolean get(double x, double y);

    boolean gt(double x, double y);
  }

  public interface NumberFormatter {
    String format(String format, Double value);

    String getDecimal();

    String getGrouping();

    Criteria getCriteria();

    int toleranceFloor(double d);

    double toleranceMod(double x, double y);
  }

  /**
   * Writes nothing, so tags such as colour names leave no trace in the output.
   */
  private static class NoColorFormatter implements ColorFormatter {
    @Override
    public void format(StringBuilder sbLeft, StringBuilder sbRight, String tag, String format) {
    }
  };

}
