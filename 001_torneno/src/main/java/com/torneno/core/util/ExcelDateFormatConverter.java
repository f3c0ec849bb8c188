package com.torneno.core.util;

import com.torneno.core.Localization;
import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.core.type.string.CastDouble;

import java.sql.Time;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Converts an Excel date format pattern to a Java date format pattern.
 */
public final class ExcelDateFormatConverter {

  /**
   * Languages for which appendAmPm writes the Java 'a' field instead of literal am/pm text. Each
   * code goes through Locale so that it compares equal to what Locale.getLanguage() returns.
   */
  private static final List<String> NON_AM_PM_LANGUAGES = Stream.of("ar", "ja", "sv", "zh", "he")
      .map(s -> new Locale(s).getLanguage())
      .collect(Collectors.toList());

  private ExcelDateFormatConverter() { }

  private static final Localization localization = EvaluationEnvironment.getLocalization();

  /**
   * Converts Excel date format pattern to Java date format pattern.
   * @param pattern date format pattern in Excel syntax
   * @param locale locale used for locale-specific text
   * @param tz time zone to use in pattern formatting
   * @param fill date used to fill in any missing parts needed to format as a Java date (e.g. year for MM/dd)
   * @param isTimestampOnDateTimeSlot passed on as the daylight flag when formatting time zone names
   * @param escapeNumberFormatting if true, escape chars that could be used as number formatting; if false, throw
   * @param featureToggles list of FeatureToggles
   * @return a date format in Java syntax
   */
  public static String excelPatternToDateFormatPattern(String pattern, Locale locale, TimeZone tz, Date fill,
      boolean isTimestampOnDateTimeSlot, boolean escapeNumberFormatting, EvaluatorFeatureToggles featureToggles) throws NumberFormatException {
    // Time-only values suppress the [h] hour total, time zone names and the @ serial number.
    boolean isTime = fill instanceof java.sql.Time || fill.equals(Type.DATE.nullOf());
    boolean toggleQuotedFormatting = featureToggles.isFixLocaleQuoteFormattingEnabled();

    boolean isLocaleFormat = (pattern != null) ?
        pattern.equals(localization.getTime(locale)) ||
        pattern.equals(localization.getTimestamp(locale)) ||
        pattern.equals(localization.getDate(locale))
        : false;

    // The quote-aware handling applies only when the feature toggle is on and the pattern is one
    // of the locale's own date, time or timestamp formats.
    boolean fixFormat = toggleQuotedFormatting && isLocaleFormat;

    boolean inQuotes = false;
    Calendar cal = Function.newGregorianCalendar();
    cal.setTime(fill);
    StringBuilder sb  = new StringBuilder();
    char c = 0;
    int count = 0;
    boolean hourFound = false;
    boolean ampm = false;

    int patternLength = (pattern != null) ? pattern.length() : 0;
    StringBuilder tsb = new StringBuilder(patternLength);

    // The first pass lowers Excel's uppercase letters so the second pass can count runs of one
    // case. Each character maps to exactly one character, so patternLength still matches the new
    // pattern.
    for (int i = 0; i < patternLength; i++) {
      char ch = pattern.charAt(i);
      switch (ch) {
        case 'A':
        // Falls through on purpose: the am/pm letter is recorded and also copied unchanged.
        case 'a':
          ampm = true;
        default:
          if (ch == '\'') {
            inQuotes = !inQuotes;
          }
          tsb.append(ch);
          break;
        case 'D': tsb.append('d'); break;
        case 'E': tsb.append('e'); break;
        case 'H':
          // Inside quoted text of a locale format, an uppercase H is kept rather than folded to h.
          char hourChar = (fixFormat && inQuotes) ? 'H' : 'h';
          tsb.append(hourChar);
          break;
        // K and k both become k, the Java 1-24 hour field.
        case 'K': case 'k': tsb.append('k'); break;
        case 'M': tsb.append('m'); break;
        case 'S': tsb.append('s'); break;
        case 'Y': tsb.append('y'); break;
        case 'Z': tsb.append('z'); break;
      }
    }

    pattern = tsb.toString();

    // Replace the narrow no-break space with a regular space
    pattern = pattern.replace("\u202f", " ");

    c = 0;
    count = 0;
    // Runs one step past the end with c = 0, so the last run is flushed through apply.
    for (int i = 0; i < patternLength + 1; i++) {
      char previous = c;
      if (i == patternLength) {
        c = 0;
      } else {
        c = pattern.charAt(i);
      }
      // A backslash never extends a run, so the character after it is always treated as escaped.
      if (c == previous && previous != '\\') {
        count++;
      } else {

        // Send anything escaped and continue
        if ('\\' == previous) {
          // The escaped character is written as quoted text. Resetting c stops it from starting a
          // run with the next character.
          appendEscaped(sb, c);
          c = 0;
          count = 1;
        } else {

          // Apply our new character and carry on
          hourFound = apply(previous, count, sb, hourFound, ampm, locale, tz,
              isTimestampOnDateTimeSlot, cal, escapeNumberFormatting, isTime, fixFormat);

          // [h]mm:ss
          if (previous == '[') {
            // charAt(i) is the character after '['. Reading the ']' needs i + 1 in range.
            if (i + 1 < pattern.length() && pattern.charAt(i) == 'h' && pattern.charAt(i + 1) == ']') {
              if (fill != null) {
                // Together with the loop's i++, this moves past the 'h' and the ']'.
                i++;
                hourFound = true;
                // Add that many hours
                if (!isTime) {
                  // Total hours: for example, a toKDate of 2 at 05:00 writes "53".
                  appendEscaped(sb, Integer.toString(Cast.toKDate(fill) * 24 + fill.getHours()));
                }
                c = 0;
                count = 1;
              }
            } else {
              // regular escape
              appendEscaped(sb, "[");
            }

          } else if (previous == 'a' || previous == 'A') {
            // This could be am/pm || a/p || aa or other permutation
            String remaining = pattern.substring(i - 1);
            // remaining starts at the am/pm letter, which sits at i - 1.
            int remainingLength = remaining.length();
            // Check for am/pm
            if (remainingLength >= "am/pm".length()) {
              String rem = pattern.substring(i - 1, i + 4);
              // The exact lowercase form is checked before the case-insensitive one. For example,
              // "AM/PM" reaches here as "Am/PM" after the first pass, fails equals and is written
              // uppercase.
              if (rem.equals("am/pm")) {
                evaluateAmPmMatch(sb, AmPmMatch.AMPMLOWERCASE, cal, locale);
                // Together with the loop's i++, this moves past the rest of "m/pm". Clearing
                // previous and c keeps the next character from joining a run.
                i += 3;
                previous = 0;
                c = 0;
                count = 1;
                continue;
              } else if (rem.equalsIgnoreCase("am/pm")) {
                evaluateAmPmMatch(sb, AmPmMatch.AMPMUPPERCASE, cal, locale);
                i += 3;
                previous = 0;
                c = 0;
                count = 1;
                continue;
              }
            }
            if (remainingLength >= "a/p".length()) {
              // Check for a/p
              String rem = pattern.substring(i - 1, i + 2);
              if (rem.equals("a/p")) {
                evaluateAmPmMatch(sb, AmPmMatch.APLOWERCASE, cal, locale);
                // Together with the loop's i++, this moves past "/p".
                i++;
                previous = 0;
                c = 0;
                count = 1;
                continue;
              } else if (rem.equalsIgnoreCase("a/p")) {
                evaluateAmPmMatch(sb, AmPmMatch.APUPPERCASE, cal, locale);
                i++;
                previous = 0;
                c = 0;
                count = 1;
                continue;
              }
            }
            if (remainingLength >= "aa".length()) {
              String rem = pattern.substring(i - 1, i + 1);
              // Same-case runs were already counted by apply, so this only matches a mixed pair
              // such as "Aa". Resetting c consumes the second letter.
              if (rem.equalsIgnoreCase("aa")) {
                evaluateAmPmMatch(sb, AmPmMatch.AMPMUPPERCASE, cal, locale);
                previous = 0;
                c = 0;
                count = 1;
                continue;
              }
            }
            // A lone marker with no recognised form defaults to uppercase AM/PM.
            evaluateAmPmMatch(sb, AmPmMatch.AMPMUPPERCASE, cal, locale);
          }
          // The current character starts a new run of length one.
          count = 1;
        }
      }
    }

    return sb.toString();
  }

  private enum AmPmMatch {
    AMPMLOWERCASE, AMPMUPPERCASE, APUPPERCASE, APLOWERCASE
  }

  private static void evaluateAmPmMatch(StringBuilder sb, AmPmMatch match, Calendar fill, Locale locale) {
    switch(match) {
      case AMPMLOWERCASE:
        appendAmPm(sb, "am", "pm", fill, locale);
        break;
      case AMPMUPPERCASE:
        appendAmPm(sb, "AM", "PM", fill, locale);
        break;
      case APLOWERCASE:
        appendAmPm(sb, "a", "p", fill, locale);
        break;
      case APUPPERCASE:
        appendAmPm(sb, "A", "P", fill, locale);
        break;
    }
  }

  /**
   * Appends am/pm string into the string builder.
   * @param sb
   *    The string builder to which we add the am/pm. (mutable)
   * @param amString
   *    The string to return if the hour falls between 00-11
   * @param pmString
   *    The string to return if the hour falls between 12-23
   * @param fill
   *    The date from which we get the hour of the day.
   * @param locale
   *    The locale for the query
   */
  private static void appendAmPm(StringBuilder sb, String amString, String pmString, Calendar fill, Locale locale) {
    String lang = (locale == null) ? "" : locale.getLanguage();
    if (fill != null && !NON_AM_PM_LANGUAGES.contains(lang)) {
      // Hours 0-11 are am and 12-23 are pm.
      if (fill.get(Calendar.HOUR_OF_DAY) <= 11) {
        appendEscaped(sb, amString);
      } else {
        appendEscaped(sb, pmString);
      }
    } else {
      // With no fill date, or for a listed language, the Java formatter supplies the locale's own
      // marker.
      sb.append("a");
    }
  }

  /**
   * Appends am/pm past the first for non-standard representations such as AAAAA
   *
   * @param sb
   *          The string builder. (mutable)
   * @param count
   *          the num of A's in the pattern
   * @param fill
   *          the date from which we get the hour of the day.
   * @param locale
   *    The locale for the query
   */
  private static void appendExtraAm(StringBuilder sb, final int count, Calendar fill, final Locale locale) {
    if (count > 1) {
      // Each further pair of letters adds one marker: count 5 gives (2 + 1) - 1 = 2 extras, so 3
      // in all with the caller's one. Count 2 adds none.
      int numAmPm = (count / 2 + count % 2) - 1;
      for (int i = 0; i < numAmPm; ++i) {
        appendAmPm(sb, "AM", "PM", fill, locale);
      }
    }
  }

  /**
   * A run of quotes at the end closes quoted text only when its length is odd; an even run is
   * literal quotes, as in "''".
   */
  private static boolean endsInClosingQuote(StringBuilder sb) {
    int i = sb.length();
    while (i > 0 && sb.charAt(i - 1) == '\'') {
      i--;
    }
    return (sb.length() - i) % 2 == 1;
  }

  /**
   * Appends the string to the string builder with single quotes around it
   *
   * @param sb
   *          The string builder. (mutable)
   * @param toAppend
   *          The string to append
   */
  private static void appendEscaped(StringBuilder sb, String toAppend) {
    int toAppendLen = toAppend.length();
    if (toAppendLen > 0) {
      int sbLen = sb.length();

      // If the builder already ends in a closing quote, the text goes inside that quote, so "'a'"
      // plus "b" gives "'ab'". Empty text is skipped, since "''" would be read as a literal quote.
      if (sbLen > 1 && endsInClosingQuote(sb)) {
        sb.insert(sbLen - 1, toAppend);
      } else {
        sb.append("'").append(toAppend).append("'");
      }
    }
  }

  /**
   * Appends the string to the string builder with single quotes around it
   * @param sb
   *          The string builder. (mutable)
   * @param toAppend
   *          The string to append
   */
  private static void appendEscaped(StringBuilder sb, char toAppend) {
    int sbLen = sb.length();
    if (sbLen > 1 && endsInClosingQuote(sb)) {
      sb.insert(sbLen - 1, toAppend);
    } else {
      sb.append("'").append(toAppend).append("'");
    }
  }

  /**
   * One shared instance is thrown. Its stack trace points at class initialisation, not at the
   * failing call.
   */
  private static final NumberFormatException NUMERIC_EXCEPTION = new NumberFormatException();

  /**
   * Applies the current context to the string buffer.
   *
   * @param pattern
   *          the current character pattern to apply
   * @param count
   *          the number of pattern chars
   * @param sb
   *          the string buffer the text goes to
   * @param hourFound
   *          indicates if an hour has been applied previously
   * @param ampm
   *          the pattern contains an am/pm marker, so hours use the 12-hour clock
   * @param locale
   *          my locale
   * @param daylight
   *          adjusts for daylight saving time
   * @param fill
   *          the time used to set the fill values
   * @param escapeNumberFormatting if true, escape chars that could be used as number formatting; if false, throw
   * @return true if an hour value has been found (necessary for m vs mm)
   */
  private static boolean apply(char pattern, int count, StringBuilder sb, boolean hourFound,
      boolean ampm, Locale locale, TimeZone tz, boolean daylight, Calendar fill,
      boolean escapeNumberFormatting, boolean isTime, boolean fixFormat) throws NumberFormatException {

    // Nothing to apply
    if (pattern == 0) {
      return hourFound;
    }

    // Captured before this run sets hourFound, so it reflects only hours from earlier runs.
    boolean hourAdded = hourFound;

    switch (pattern) {
      // Note that the letters are different case
      case 'A':
      case 'a':
        appendExtraAm(sb, count, fill, locale);
        break;
      case 'd':
      case 'D':
        // Four or more d letters become the full weekday. The remainder is handled below: count 6
        // gives EEEE then dd.
        if (count >= "dddd".length()) {
          sb.append("EEEE");
          count -= "dddd".length();
        } else if (count == "ddd".length()) {
          // use preparedBundle to grab the text for the date's corresponding ordinal suffix
          // Note: the day of month never goes past 31
          String dateString = String.valueOf(fill.get(Calendar.DATE));
          String dateWithOrdinalSuffix = EvaluationEnvironment.getPreparedBundle()
              .getSystemDefinedText(locale, "GENERAL_ddd_" + dateString);

          // Text beginning with "???" is treated as not found, and the bare day number is written.
          if (!dateWithOrdinalSuffix.startsWith("???")) {
            appendEscaped(sb, dateWithOrdinalSuffix);
          } else {
            appendEscaped(sb, dateString);
          }
          count -= "ddd".length();
        }
        if (count >= "d".length() && count <= "dd".length()) {
          sb.append(rep('d', count));
        } else if (count > 0)  {
          apply(pattern, count, sb, hourFound, ampm, locale, tz, daylight, fill, escapeNumberFormatting,
              isTime, fixFormat);
        }
        break;
      case 'E':
      case 'e':
        if (count >= "EEEE".length()) {
          sb.append("EEEE");
          count -= "EEEE".length();
        } else if (count == "EEE".length()) {
          sb.append("EEE");
          count -= "EEE".length();
         }
        // Two or fewer leftover e letters are written as literal text. A count of 0 adds nothing.
        if (count > 2) {
          apply(pattern, count, sb, hourFound, ampm, locale, tz, daylight, fill, escapeNumberFormatting,
              isTime, fixFormat);
        } else {
          appendEscaped(sb, rep('e', count).toString());
        }
        break;
      // Hours
      case 'H':
      case 'h':
        hourFound = true;
        // In a locale format, a second hour run is copied as written instead of becoming another
        // hour field.
        boolean addHourLiteral = fixFormat && hourAdded;
        if (count >= "hh".length() && !addHourLiteral) {
          // An am/pm marker anywhere in the pattern switches every hour run to the 12-hour field.
          sb.append(ampm ? "hh" : "HH");
          count -= "hh".length();
        }
        if (count == "h".length() && !addHourLiteral) {
          sb.append(ampm ? "h" : "H");
        } else if (addHourLiteral) {
          sb.append(rep(pattern, count));
        } else if (0 < count) {
          apply(pattern, count, sb, hourFound, ampm, locale, tz, daylight, fill, escapeNumberFormatting,
              isTime, fixFormat);
        }
        break;
      case 'K':
      case 'k':
        hourFound = true;
        if (count >= "kk".length()) {
          sb.append("kk");
          count -= "kk".length();
        }
        if (count == "k".length()) {
          sb.append("k");
        } else if (0 < count) {
          apply(pattern, count, sb, hourFound, ampm, locale, tz, daylight, fill, escapeNumberFormatting,
              isTime, fixFormat);
        }
        break;
      case 'm':
      case 'M':
        // Five or more m letters give the month's initial as quoted text. For example, count 7
        // writes the initial and then recurses with 2.
        if (count >= "mmmmm".length()) {
          DateFormatSymbols d = new DateFormatSymbols(locale);
          String[] months = d.getMonths();
          String month =  months[fill.get(Calendar.MONTH)];
          appendEscaped(sb, month.charAt(0));
          count -= "mmmmm".length();
        } else if (count > "mm".length()) {
          sb.append(rep('M', count));
          count = 0;
        } else if (count == "mm".length()) {
          // after an hour, mm means minutes; otherwise it means the month
          sb.append(hourFound ? "mm" : "MM");
          count -= "mm".length();
        }
        // A single m means minutes after an hour, otherwise the month. A count of 0 appends nothing.
        if (count == 1) {
          sb.append(hourFound ? "m" : "M");
        } else if (0 < count) {
          apply(pattern, count, sb, hourFound, ampm, locale, tz, daylight, fill, escapeNumberFormatting,
              isTime, fixFormat);
        } else {
          sb.append(rep('m', count));
        }
        break;
      case 's':
      case 'S':
        if (count >= "ss".length()) {
          sb.append("ss");
          count -= "ss".length();
        }
        // A lone s is written as quoted text, not as a seconds field.
        if (count == 1) {
          appendEscaped(sb, "s");
        } else if (0 < count) {
          apply(pattern, count, sb, hourFound, ampm, locale, tz, daylight, fill, escapeNumberFormatting,
              isTime, fixFormat);
        }
        break;
      // Year
      case 'y':
      case 'Y':
        if (count >= "yyyy".length()) {
          sb.append("yyyy");
          count -= "yyyy".length();
        } else if (count >= "yy".length()) {
          sb.append("yy");
          count -= "yy".length();
        }
        // A leftover single y is literal text, so "yyy" becomes yy'y'.
        if (count == 1) {
          appendEscaped(sb, "y");
        } else if (0 < count) {
          apply(pattern, count, sb, hourFound, ampm, locale, tz, daylight, fill, escapeNumberFormatting,
           isTime, fixFormat);
        }
        break;
      // Time zone
      case 'Z':
      case 'z':
        // separate the time zone from the preceding text with an escaped space
        appendEscaped(sb, ' ');

        if (!isTime) {
          if (count >= "zzzz".length()) {
            appendEscaped(
              sb,
              EvaluationEnvironment.getLocalization().formatTimeZone(tz, locale, true, daylight, fill.getTimeInMillis())
            );
            count -= "zzzz".length();
          } else if (count >= "z".length()) {
            appendEscaped(
              sb,
              EvaluationEnvironment.getLocalization().formatTimeZone(tz, locale, false, daylight, fill.getTimeInMillis())
            );
            count = 0;
          }
          if (count > 0) {
            apply(pattern, count, sb, hourFound, ampm, locale, tz, daylight, fill,
            escapeNumberFormatting, isTime, fixFormat);
          }
        }
        break;
      case '[':
        // Don't write out '['
        break;
      case '@':
        if (!isTime) {
          appendEscaped(sb, CastDouble.toString(Cast.toKTimestamp(fill.getTime()), locale));
        }
        break;
      case '\'':
        int dupeQuote = fixFormat ? 1 : 2;
        // Without fixFormat each quote is doubled, so it prints as a literal quote. With
        // fixFormat, quotes pass through and delimit quoted text.
        sb.append(rep('\'', count * dupeQuote));
        break;
      case '0':
      case '?':
      case '#':
        // Number-format characters are copied only when allowed. Otherwise the whole conversion
        // fails.
        if (escapeNumberFormatting) {
          sb.append(rep(pattern, count));
        } else {
          throw NUMERIC_EXCEPTION;
        }
        break;
      default:
        // Under fixFormat, spaces stay unquoted. Every other character is written as quoted text.
        if (fixFormat && pattern == ' ') {
          sb.append(rep(pattern, count));
          break;
        }
        appendEscaped(sb, rep(pattern, count).toString());
        break;
    }
    return hourFound;
  }

  /**
   * Duplicates <code>num</code> times the char <code>ch</code>
   *
   * @param ch
   *          The char to replicate
   * @param num
   *          The number of times to duplicate ch
   * @return The duplicated string
   */
  private static String rep(final char ch, final int num) {
    // A num of 0 gives the empty string.
    char[] sb = new char[num];
    for (int i = 0; i < num; i++) {
      sb[i] = ch;
    }
    return new String(sb);
  }
}
