/*
 * Formats doubles by a digit pattern and caches ICU decimal symbols per locale. formatTextNumeric
 * splits the pattern at the first '.' and gives the floor of the absolute value to formatLeft,
 * which walks its part right to left. It gives the fraction to formatRight, which walks left to
 * right. The two halves are joined by the locale's decimal separator. Separators come through the
 * shared cache, so each locale ends up with one cached symbols object.
 */
package com.torneno.core.type.string;

import com.torneno.core.Constants;
import com.torneno.core.Localization;
import com.ibm.icu.text.DecimalFormatSymbols;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class Format
  implements Constants
{
  /**
   * Entries are keyed by validated locales and are never removed.
   */
  private static ConcurrentHashMap<Locale,DecimalFormatSymbols> cache =
    new ConcurrentHashMap<Locale,DecimalFormatSymbols>();

  public static DecimalFormatSymbols getDecimalFormatSymbols(Locale locale)
  {
    locale = Localization.validateLocale(locale);
    DecimalFormatSymbols decimalFormatSymbols = cache.get(locale);
    if (decimalFormatSymbols == null)
    {
      decimalFormatSymbols = new DecimalFormatSymbols(locale);
      // If another thread stored symbols first, its instance is returned and this one is dropped.
      // Every caller therefore sees the same object per locale.
      DecimalFormatSymbols previous = cache.putIfAbsent(locale, decimalFormatSymbols);
      if (previous != null)
      {
        return previous;
      }
    }
    return decimalFormatSymbols;
  }

  public static String formatTextNumeric(double number, String form, Locale locale)
  {
    // Infinities and NaN skip the pattern: positive infinity and NaN give N/A, and negative
    // infinity gives -N/A.
    if (number == Double.POSITIVE_INFINITY)
    {
      return "N/A";
    }
    else if (number == Double.NEGATIVE_INFINITY)
    {
      return "-N/A";
    }
    else if (Double.isNaN(number))
    {
      return "N/A";
    }
    // A '%' anywhere in the pattern scales the value by 100 first. The '%' itself is later copied
    // as a literal.
    if (form.indexOf('%') >= 0)
    {
      number *= 100.0;
    }
    // The sign is captured before taking the absolute value. It is written only by a '+' in the
    // left pattern, or as a prefix when the left pattern is empty.
    boolean negative = (number < 0.0);
    number = Math.abs(number);
    int decimal = form.indexOf('.');
    String left = form;
    String right = null;
    if (decimal >= 0)
    {
      left = form.substring(0, decimal);
      right = form.substring(decimal + 1);
    }
    locale = Localization.validateLocale(locale);
    left = formatLeft(Math.floor(number), left, negative, locale);
    // For example, pattern # with value 0 produces no digits, so 0 is returned instead of an empty
    // string.
    if (left.length() == 0 && right == null)
    {
      left = "0";
    }
    if (right == null)
    {
      return left;
    }
    else
    {
      // number % 1.0 keeps only the fractional part, so 2.25 passes 0.25.
      right = formatRight(number % 1.0, right, locale);
      return left + getDecimal(locale) + right;
    }
  }

  private static char getDecimal(Locale locale)
  {
    return getDecimalFormatSymbols(locale).getDecimalSeparator();
  }

  private static char getGrouping(Locale locale)
  {
    return getDecimalFormatSymbols(locale).getGroupingSeparator();
  }

  private static String formatLeft(double number, String form, boolean negative,
    Locale locale)
  {
    // An empty left pattern, as in .00, falls back to Double.toString, so a whole part of 3
    // renders as 3.0.
    if (form == null || form.length() == 0)
    {
      String result = Double.toString(number);
      if (negative)
      {
        result = "-" + result;
      }
      return result;
    }
    StringBuilder sb = new StringBuilder();
    int i;
    int j;
    char f;
    // Walking from the rightmost character lets each placeholder take the lowest remaining digit,
    // and the builder is reversed at the end. For example, 1234 with #,##0 gives 1,234. Digits
    // beyond the placeholders are dropped, so 12345 with 00 gives 45.
    for (i = form.length() - 1; i >= 0; i--)
    {
      f = form.charAt(i);
      switch (f)
      {
        case '_':
          sb.append(' ');
          break;
        case '-':
          sb.append('-');
          break;
        case '+':
          if (negative)
          {
            sb.append('-');
          }
          else
          {
            sb.append('+');
          }
          negative = false;
          break;
        case '"':
          // Quoted text is read backwards and appended in reverse, so the final reverse restores
          // its order. Then i jumps to the opening quote.
          for (j = i - 1; j >= 0; j--)
          {
            f = form.charAt(j);
            if (f == '"')
            {
              i = j;
              break;
            }
            else
            {
              sb.append(f);
            }
          }
          break;
        case ',':
          // once the digits run out, keep the separator only if
          // a '0' placeholder still lies further to the left
          int index = form.indexOf('0');
          if (number != 0.0 || (index >= 0 && index < i))
          {
            sb.append(getGrouping(locale));
          }
          break;
        // These cases fall through. Once the digits run out, '?' and '#' print nothing and '*'
        // prints a star. While digits remain, each of them prints the next digit as '0' does.
        case '?':
        case '#':
          if (number == 0.0)
          {
            break;
          }
        case '*':
          if (number == 0.0)
          {
            sb.append('*');
            break;
          }
        case '0':
          // The number is always whole here, so number % 10.0 is a single digit added to '0'.
          sb.append((char)('0' + number % 10.0));
          number = Math.floor(number / 10.0);
          break;
        default:
          sb.append(f);
      }
    }
    return sb.reverse().toString();
  }

  /**
   * Each '0' shifts one decimal digit up and emits it, with no rounding. A '#' does the same, but
   * prints nothing only when the whole fraction is zero. For example, 0.25 with 00 gives 25, and
   * 0.5 with ## gives 50.
   */
  private static String formatRight(double number, String form, Locale locale)
  {
    StringBuilder sb = new StringBuilder();
    char f;
    boolean quote = false;
    for (int i = 0; i < form.length(); i++)
    {
      f = form.charAt(i);
      // Inside a quote, every character except the closing quote is copied literally.
      if (quote)
      {
        if (f == '"')
        {
          quote = false;
        }
        else
        {
          sb.append(f);
        }
      }
      else
      {
        switch (f)
        {
          case '-':
            sb.append('-');
            break;
          case '"':
            quote = true;
            break;
          case ',':
            sb.append(getGrouping(locale));
            break;
          case '#':
            if (number == 0.0)
            {
              break;
            }
          case '0':
            number *= 10.0;
            sb.append((char)('0' + (int)(number % 10)));
            break;
          default:
            sb.append(f);
            break;
        }
      }
    }
    return sb.toString();
  }

}
