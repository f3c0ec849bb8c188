package com.torneno.core.type;

import com.torneno.core.Localization;
import com.torneno.core.expr.fn.datetime.DateConstructor;
import com.torneno.core.expr.fn.datetime.TimeConstructor;
import com.torneno.core.expr.fn.datetime.TimestampConstructor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts text to a date, time or timestamp Value. Patterns are compiled into arrays that mix
 * Integer codes (indexes into Format.FORMATS) with one-character String literals.
 */
public final class ParseText {

  /**
   * amPm starts at 0, which equals MILITARY, so with no AM/PM code the hour is used as written.
   */
  private static final int MILITARY = 0;
  private static final int AM = 1;
  private static final int PM = 2;

  // Don't allow instance creation.
  private ParseText() {
  }

  /**
   * <b>NOTICE TO IOS DEVELOPMENT:</b>It is important that any value present in <code>Format.FORMATS</code>
   * has an accompanying constant. This is effectively an enum by <code>Format.FORMATS[thisNumber]</code> and must be
   * preserved.
   *
   */
  public static class Format {
    // mm can be month or minutes. A textual month will be mmm or mmmm (e.g. 'Dec' or 'December'),
    // a numeric month is mm (e.g. 03/01/2014).
    // Make a note of which are lower or upper:
    public static final String MMMMM = "mmmmm";
    public static final String MMMM = "mmmm";
    public static final String MMM = "mmm";
    public static final String MM_MONTH = "mm";
    public static final String M = "m";
    public static final String MMMMMU = "MMMMM";
    public static final String MMMMU = "MMMM";
    public static final String MMMU = "MMM";
    public static final String MM_MONTHU = "MM";
    public static final String MU = "M";
    public static final String YYYY = "yyyy";
    @SuppressWarnings("squid:S1192")
    public static final String YY = "yy";
    public static final String DDD = "ddd";
    public static final String DD = "dd";
    public static final String D = "d";
    public static final String HH = "hh";
    public static final String H = "h";
    public static final String HHU = "HH";
    public static final String HU = "H";
    public static final String KK = "kk";
    public static final String K = "k";
    public static final String MM_MINUTE = "mm";
    public static final String SS = "ss";
    public static final String MS_SSS = "SSS";

    public static final String AMPM_UP = "AM/PM";
    public static final String AMPM_LO = "am/pm";
    public static final String AP_UP = "A/P";
    public static final String AP_LO = "a/p";
    public static final String A = "a";
    public static final String AA = "aa";
    /**
     * The upper case marker that time patterns such as "h:mm A" use, as the formatter reads it.
     */
    public static final String AU = "A";

    public static final String HOUR_ERA = "[h]";
    // Not really used for parsing; it is only listed among the unparseable codes.
    public static final String HOUR_SEP = "'h'";
    public static final String SERIAL = "@";
    public static final String DDDD = "dddd";
    public static final String EEEE = "EEEE";
    public static final String EEE = "EEE";
    public static final String Z = "z";
    public static final String ZZ = "zz";
    public static final String ZZZ = "zzz";
    public static final String ZZZZ = "zzzz";


    /*
    How it works: When we're calling format2 on the string we look through the FORMATS and try them in order.
    The order is significant. The algorithm is making best, not perfect, guesses.
     */
    private static String[] FORMATS = { MMMMM, MMMMMU, MMMM, MMMMU, MMM, MMMU, MM_MONTH, MM_MONTHU, MM_MINUTE, M, MU,
                    YYYY, YY, DDDD, DDD, DD, D,
                    HH, H, HHU, HU, KK, K, SS, AMPM_UP, AMPM_LO, HOUR_ERA, SERIAL, AP_UP, AP_LO, ZZZZ, ZZZ, ZZ, Z, EEEE,
                    EEE, AA, A, MS_SSS, HOUR_SEP, AU };

    // Fixed positions of the two "mm" entries in FORMATS (month first, minute second)
    private static final int MM_MONTH_N = 6;
    /**
     * "mm" appears twice in FORMATS, so the loop in format2 always matches the month entry at 6.
     * Index 8 is only reached when format2 remaps it after an hour code. Both constants must stay
     * equal to those positions.
     */
    private static final int MM_MINUTE_N = 8;

    /**
     * Runs during class initialization, so FORMATS must be declared above every caller. An unknown
     * code here throws, which fails class loading. "mm" is rejected because the lookup would
     * always return the month entry.
     */
    private static int getFormatNumberCode(String formatCode) {
      // mm is ambiguous between month and minute
      if (MM_MONTH.equals(formatCode)) {
        throw new IllegalArgumentException("Ambiguous format: mm");
      }

      for (int i = 0; i < FORMATS.length; ++i) {
        if (FORMATS[i].equals(formatCode)) {
          return i;
        }
      }

      throw new IllegalArgumentException("Unknown format: " + formatCode);
    }

    /**
     * These are the positions in FORMATS. Reordering FORMATS changes them, and that is what the
     * iOS notice above protects.
     */
    private static final int MMMMM_N = getFormatNumberCode(MMMMM);
    private static final int MMMM_N = getFormatNumberCode(MMMM);
    private static final int MMM_N = getFormatNumberCode(MMM);
    private static final int M_N = getFormatNumberCode(M);

    private static final int MMMMMU_N = getFormatNumberCode(MMMMMU);
    private static final int MMMMU_N = getFormatNumberCode(MMMMU);
    private static final int MMMU_N = getFormatNumberCode(MMMU);
    private static final int MM_MONTHU_N = getFormatNumberCode(MM_MONTHU);
    private static final int MU_N = getFormatNumberCode(MU);

    private static final int YYYY_N = getFormatNumberCode(YYYY);
    private static final int YY_N = getFormatNumberCode(YY);

    private static final int DDD_N = getFormatNumberCode(DDD);
    private static final int DD_N = getFormatNumberCode(DD);
    private static final int D_N = getFormatNumberCode(D);

    private static final int HH_N = getFormatNumberCode(HH);
    private static final int H_N = getFormatNumberCode(H);

    private static final int HHU_N = getFormatNumberCode(HHU);
    private static final int HU_N = getFormatNumberCode(HU);

    private static final int KK_N = getFormatNumberCode(KK);
    private static final int K_N = getFormatNumberCode(K);

    private static final int SS_N = getFormatNumberCode(SS);
    private static final int AMPM_UP_N = getFormatNumberCode(AMPM_UP);
    private static final int AMPM_LO_N = getFormatNumberCode(AMPM_LO);
    private static final int AP_UP_N = getFormatNumberCode(AP_UP);
    private static final int AP_LO_N = getFormatNumberCode(AP_LO);
    private static final int AA_N = getFormatNumberCode(AA);
    private static final int A_N = getFormatNumberCode(A);
    private static final int AU_N = getFormatNumberCode(AU);
    private static final int HOUR_ERA_N = getFormatNumberCode(HOUR_ERA);
    private static final int SERIAL_N = getFormatNumberCode(SERIAL);

    private static final int DDDD_N = getFormatNumberCode(DDDD);
    private static final int EEEE_N = getFormatNumberCode(EEEE);
    private static final int EEE_N = getFormatNumberCode(EEE);
    private static final int Z_N = getFormatNumberCode(Z);
    private static final int ZZ_N = getFormatNumberCode(ZZ);
    private static final int ZZZ_N = getFormatNumberCode(ZZZ);
    private static final int ZZZZ_N = getFormatNumberCode(ZZZZ);

    private static final int MS_SSS_N = getFormatNumberCode(MS_SSS);

    private static final int HOUR_SEP_N = getFormatNumberCode(HOUR_SEP);

    private static final int AMPM_ANY[] = { AMPM_UP_N, AMPM_LO_N, AP_UP_N, AP_LO_N, AA_N, A_N, AU_N };

    /**
     * MONTH_ANY holds only the month entry for "mm" and MINUTE_ANY holds only the minute entry.
     * The hour remap in format2 is therefore the only thing that tells them apart.
     */
    private static final int MONTH_ANY[] = { MM_MONTH_N, MMMMM_N, MMMM_N, MMM_N, M_N, MMMMMU_N, MMMMU_N, MMMU_N,
                                             MM_MONTHU_N,
                                             MU_N };

    private static final int DATE_ANY[] = { DDD_N, DD_N, D_N };
    private static final int YEAR_ANY[] = { YYYY_N, YY_N };

    private static final int HOUR_ANY[] = { HH_N, H_N, HHU_N, HU_N, KK_N, K_N };
    private static final int MINUTE_ANY[] = { MM_MINUTE_N };
    private static final int SECOND_ANY[] = { SS_N };

    private static final int MS_ANY[] = { MS_SSS_N };

    // Encountering [h] means you should have something like [h]:mm:ss
    private static final int HOUR_ERA_ANY[] = { HOUR_ERA_N };

    private static final int SERIAL_ANY[] = { SERIAL_N };

    private static final int UNPARSEABLE_ANY[] = { ZZZ_N, ZZZZ_N, DDDD_N, EEEE_N, EEE_N, Z_N, ZZ_N, HOUR_SEP_N };
  }

  private static final Object[] EMPTY_OBJECTS = new Object[0];
  private static final int NOT_FOUND = -1;

  private static final ConcurrentHashMap<String, Object[]> FORM_CACHE = new ConcurrentHashMap<String, Object[]>();

  // Precomputed lengths of the strings in Format.FORMATS
  private static final int[] FORMATSC = new int[Format.FORMATS.length];

  static {
    // This must run before the FORMAT_BUILTIN fields below, because format2 reads FORMATSC. Static
    // initializers run in textual order.
    for (int i = 0; i < Format.FORMATS.length; ++i) {
      FORMATSC[i] = Format.FORMATS[i].length();
    }
  }

  // These are prepopulated for performance
  private static final Object[] FORMAT_BUILTIN1 = format("mm/dd/yyyy");
  /**
   * Each of these goes through format(), so FORM_CACHE must be declared above.
   */
  private static final Object[] FORMAT_BUILTIN2 = format("hh:mm:ss a");
  private static final Object[] FORMAT_BUILTIN3 = format("hh:mm a");
  private static final Object[] FORMAT_BUILTIN4 = format("dd-mm-yyyy");
  private static final Object[] FORMAT_BUILTIN5 = format("hh:mm:ss");
  private static final Object[] FORMAT_BUILTIN6 = format("hh:mm");

  // Sometimes we need to parse a text with one format first, then re-parse it with a different format
  private static final Object[] FORMAT_SUPPLEMENT = format("h:mm:ss a");

  private static final Object[][] BUILT_IN_FORMATS = { FORMAT_BUILTIN1, FORMAT_BUILTIN2, FORMAT_BUILTIN3,
                                                       FORMAT_BUILTIN4,
                                                       FORMAT_BUILTIN5, FORMAT_BUILTIN6 };


  /**
   * Returns a shared cached array, so callers must not modify it. If two threads race, both
   * compile, but only the first array stored is kept and returned to both.
   */
  private static Object[] format(String fmt) {
    Object[] form = FORM_CACHE.get(fmt);
    if (form == null) {
      form = format2(fmt, false);
      // We need to make sure we are actually setting the mapping,
      // and, if not, that we are getting one that may have already
      // concurrently been stored in the map
      if (FORM_CACHE.putIfAbsent(fmt, form) != null) {
        form = FORM_CACHE.get(fmt);
      }
    }
    return form;
  }

  /**
   * Emits one element per code or per literal character. For example, "hh:mm a" gives [17, ":", 8,
   * " ", 37]. Once an hour code is seen, a later "mm" becomes a minute, while "mm" before any hour
   * stays a month. Recursion depth grows with the pattern length.
   */
  private static Object[] format2(String fmt, boolean hourFound) {
    if (fmt.isEmpty()) {
      return EMPTY_OBJECTS;
    }

    // Support escaping of characters used by this format.
    if (fmt.charAt(0) == '\\' && 1 < fmt.length()) {
      String head = String.valueOf(fmt.charAt(1));
      Object[] tail = format2(fmt.substring(2), hourFound);
      return prepend(head, tail);
    }

    // The first prefix match wins. A longer code must stay ahead of any code that is its prefix,
    // as MMMMM is before MM and M, YYYY before YY, and AA before A. Any literal text starting with
    // a code letter is read as that code.
    for (int i = 0; i < Format.FORMATS.length; ++i) {
      if (fmt.startsWith(Format.FORMATS[i])) {
        int fmtn = i;

        if (isInFormatNumberCodes(fmtn, Format.HOUR_ANY)) {
          hourFound = true;
        }

        // It may need to be a minute
        if (fmtn == Format.MM_MONTH_N && hourFound) {
          fmtn = Format.MM_MINUTE_N;
        }

        fmt = fmt.substring(FORMATSC[fmtn]);
        Object[] tail = format2(fmt, hourFound);
        return prepend(fmtn, tail);
      }
    }
    String head = String.valueOf(fmt.charAt(0));
    Object[] tail = format2(fmt.substring(1), hourFound);
    return prepend(head, tail);
  }

  private static Object[] prepend(Object head, Object[] tail) {
    Object[] result = new Object[1 + tail.length];
    result[0] = head;
    System.arraycopy(tail, 0, result, 1, tail.length);
    return result;
  }

  // return the appropriate timestamp format string for the given locale
  @ObjectiveCName("normalizePatternWithLocale:pattern:text:")
  public static String normalizePattern(Locale locale, String pattern, String text) {
    if (locale == null || !"zh".equals(locale.getLanguage())) {
      return pattern;
    }

    // chinese
    int yearIndex = text.indexOf('年');
    if (yearIndex < 0) {
      // no 年 means a short date pattern: replace '/' with '-' when the text uses '-'
      if (pattern.indexOf('/') >= 0 && text.indexOf('-') >= 0) {
        pattern = pattern.replace('/', '-');
      }
      return pattern;
    }

    int textLength = text.length();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < textLength; i++) {
      if (text.charAt(i) == '年') {
        sb.append("yy");
        sb.append('年');
      } else if (text.charAt(i) == '月') {
        sb.append("M");
        sb.append('月');
      } else if (text.charAt(i) == '日') {
        sb.append("d");
        sb.append('日');
        break;
      }
    }

    int index = pattern.indexOf(' ');
    if (index >= 0) {
      sb.append(pattern.substring(index));
    }
    return sb.toString();
  }

  /**
   * Tries, in order, the locale's timestamp, date and time patterns, then the built-in formats.
   * The first success wins. Failures from the locale patterns are discarded.
   */
  public static Value parse(String text, boolean strict, Session session) {
    Localization localization = EvaluationEnvironment.getLocalization();
    Locale locale = localization.validateLocale(session);

    // If timestamp fails, fall back to date, then time
    String pattern = normalizePattern(locale, localization.getTimestamp(locale), text);
    // Replace narrow no-break spaces with regular spaces
    pattern = pattern.replace("\u202F", " ");

    try {
      return parse(text, pattern, session);
    } catch (Exception ex) {
      ;
    }

    pattern = normalizePattern(locale, localization.getDate(locale), text);
    try {
      return parse(text, pattern, session);
    } catch (Exception ex) {
      ;
    }

    pattern = localization.getTime(locale);
    try {
      Value v = parse(text, pattern, session);

      // special handling for time format h:mm a
      if ("h:mm a".equalsIgnoreCase(pattern)) {
        return parseText(text, FORMAT_SUPPLEMENT);
      } else {
        return v;
      }
    } catch (Exception ex) {
      ;
    }

    Exception lastException = null;
    // Only if that fails, we iteratively try to parse our built in formats
    // Note that we only keep the *last* exception if they all fail
    for (Object[] format : BUILT_IN_FORMATS) {
      try {
        return parseText(text, format);
      } catch (Exception ex) {
        lastException = ex;
      }
    }

    // In strict mode we throw an exception.
    if (strict) {
      throw new RuntimeException(lastException);
    }

    Double d = Cast.parseDouble(text);
    return Type.TIMESTAMP.valueOf(d);
  }

  public static Value parse(String text, String pattern, Session session) {
    Object[] form = format(pattern);
    // Locale.equals compares every field, so only a plain "ar" locale matches here. A locale such
    // as "ar" with a country takes the normal path.
    if (session.getLocale().equals(new Locale("ar"))) {
      Date date = EvaluationEnvironment.getPortableDateTimeFormatter().parseDate(pattern, session, text);

      Calendar c = Calendar.getInstance();
      c.setTimeZone(session.getTimeZone());
      c.setTimeInMillis(date.getTime());
      // Calendar months are zero-based, hence the +1. The fields are read in the session's time
      // zone.
      Double ts = TimestampConstructor.timestamp(false, false, true, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
          c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
          c.get(Calendar.MILLISECOND));
      return Type.TIMESTAMP.valueOf(ts);
    }

    return parseText(text, form);

  }

  /**
   * Builds a DATE, TIME or TIMESTAMP from whichever code groups are present. When a group's code
   * occurs more than once, only its earliest position in the pattern is used.
   */
  private static Value parseText(String text, Object[] form) {
    // Check that there exists a delimiter between the two format codes.
    boolean foundFormatSignal = false;
    boolean foundTrailingString = false;
    for (int i = 0; i < form.length; i++) {
      // Throws only when every code that is not last is followed directly by another code. For
      // example, "hhmm" is rejected, while a single code or "hh:mm" passes.
      if (form[i] instanceof Integer && i < form.length - 1) {
        foundFormatSignal = true;
        if (form[i + 1] instanceof String) {
          foundTrailingString = true;
        }
      }
    }

    if (foundFormatSignal && !foundTrailingString) {
      throw new IllegalArgumentException(
          "Invalid format for parsing, must contain at least one character between format codes.");
    }

    // split the form into parts - alternating intFormat and Str (always in that order)
    Object[] parsedEach = parseEach(text, form);

    // Format codes and their text side by side
    int halfLength = parsedEach.length / 2;
    int[] fs = new int[halfLength];
    String[] ss = new String[halfLength];
    for (int i = 0; i < halfLength; ++i) {
      // parseEach returns code/text pairs, so entries alternate Integer and String.
      fs[i] = (int) parsedEach[i * 2];
      ss[i] = (String) parsedEach[i * 2 + 1];
    }

    // now collect the values to pass into the portable constructors
    boolean hasDate = false;
    int month = 0, day = 0, year = 0;
    boolean hasTime = false, timeSet = false;
    int hour = 0, minute = 0, second = 0, millisecond = 0, amPm = 0;

    List<Integer>[] idxByFormatNumberCode = groupIndicesByFormatNumberCode(fs);

    int i = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.SERIAL_ANY);
    if (i != NOT_FOUND) {
      throw new RuntimeException("Unsupported format code: " + Format.SERIAL);
    }
    i = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.UNPARSEABLE_ANY);
    if (i != NOT_FOUND) {
      throw new RuntimeException("Unsupported format code: " + Format.FORMATS[fs[i]]);
    }

    i = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.HOUR_ERA_ANY);
    if (i != NOT_FOUND) {
      // Just ignore [h] and treat as a Date
      hasDate = true;

      int j = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.DATE_ANY);
      if (j == NOT_FOUND) {
        // [h] without a date code is not supported
        throw new RuntimeException("Unsupported format code: " + Format.HOUR_ERA);
      }
    }

    i = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.YEAR_ANY);
    if (i != NOT_FOUND) {
      hasDate = true;
      year = parseYear(ss[i]);
    }

    i = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.MONTH_ANY);
    if (i != NOT_FOUND) {
      hasDate = true;
      month = parseMonth(ss[i]);
    }

    i = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.DATE_ANY);
    if (i != NOT_FOUND) {
      hasDate = true;
      day = parseDigits(ss[i]);
    }

    i = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.HOUR_ANY);
    if (i != NOT_FOUND) {
      hasTime = true;
      hour = parseDigits(ss[i]);
    }

    i = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.MINUTE_ANY);
    if (i != NOT_FOUND) {
      hasTime = true;
      minute = parseDigits(ss[i]);
    }

    i = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.SECOND_ANY);
    if (i != NOT_FOUND) {
      hasTime = true;
      second = parseDigits(ss[i]);
    }

    i = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.MS_ANY);
    if (i != NOT_FOUND) {
      hasTime = true;
      millisecond = parseDigits(ss[i]);
    }

    // Any "p" or "P" in the matched text means PM. Anything else under an AM/PM code means AM.
    i = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.AMPM_ANY);
    if (i != NOT_FOUND) {
      String ap = ss[i];
      if (ap.contains("p") || ap.contains("P")) {
        amPm = PM;
      } else {
        amPm = AM;
      }
    }

    if (hasTime) {
      // Worked examples: "12 AM" gives 0, "12 PM" gives 12 and "10 PM" gives 22. With no marker,
      // 24 becomes 0. A missing number is Integer.MIN_VALUE, and even after adding 12 it stays
      // negative, so the range check rejects it.
      if (amPm == AM && hour == 12) {
        hour = 0;
      } else if (amPm == PM && hour == 12) {
        hour = 12;
      } else if (amPm == PM) {
        hour += 12;
      }
      if (hour == 24) {
        hour = 0;
      }

      if (hour < 0 || hour > 23) {
        throw new IllegalArgumentException(String.format("Invalid hour (%s)", hour));
      }
      if (minute < 0 || minute > 59) {
        throw new IllegalArgumentException(String.format("Invalid minute (%s)", minute));
      }
      if (second < 0 || second > 59) {
        throw new IllegalArgumentException(String.format("Invalid second (%s)", second));
      }

      timeSet = true;
    }

    if (hasDate) {
      // Month 0 and day 0 pass these checks. A month or year that parsed with no digits is
      // negative and fails here.
      if (year < 0 || year > 10000) {
        throw new IllegalArgumentException(String.format("Invalid year (%s)", year));
      }
      if (month < 0 || month > 12) {
        throw new IllegalArgumentException(String.format("Invalid month (%s)", month));
      }
      if (day < 0 || day > 31) {
        throw new IllegalArgumentException(String.format("Invalid date (%s)", day));
      }

      if (timeSet) {
        Double ts = TimestampConstructor.timestamp(true, true, true, year, month, day, hour, minute, second,
            millisecond);
        return Type.TIMESTAMP.valueOf(ts);
      }
      Integer dateValue = DateConstructor.date(year, month, day, true);
      return Type.DATE.valueOf(dateValue);
    }

    if (timeSet) {
      Integer timeValue = TimeConstructor.time(hour, minute, second, millisecond);
      return Type.TIME.valueOf(timeValue);
    }

    throw new IllegalArgumentException(String.format("Invalid text for timestamp format (%s).", form));
  }

  /**
   * Reads only the leading digit run, so "05.123" gives 5. A run too long for an int makes
   * parseInt throw NumberFormatException.
   */
  private static int parseDigits(String text) {
    int i = 0;
    for (; i < text.length() && isDigit(text.charAt(i)); ++i) {
      ;
    }

    // No leading digits: return a very large negative number
    if (i == 0) {
      return Integer.MIN_VALUE;
    }

    // Only the leading digits are used, e.g. for 00:00:00.000
    if (i < text.length()) {
      text = text.substring(0, i);
    }

    return Integer.parseInt(text);
  }

  /**
   * Splits text into [code, text, code, text, ...]. A literal after a code is found with indexOf,
   * and the text before it is the code's value. For example, "10:30 PM" with [17, ":", 8, " ", 37]
   * gives [17, "10", 8, "30", 37, "PM"]. A leading literal is skipped by length without comparing
   * characters.
   */
  private static Object[] parseEach(String text, Object[] form) {
    // form is tested first. When a trailing literal ends the form, remainder stays null and the
    // call stops here without touching it.
    if (form.length == 0 || text.isEmpty()) {
      return EMPTY_OBJECTS;
    }

    Object f = form[0];
    form = getNextForm(form);

    if (f instanceof String) {
      // Move to the next location in the text
      text = text.substring(((String) f).length());
      return parseEach(text, form);
    } else {
      // f is a format number code
      String remainder = null;

      if (form.length == 0) {
        remainder = "";
      } else {
        // case form[0] instanceof String (the next item is the delimiter)
        String find = form[0].toString();
        form = getNextForm(form);

        if (form.length > 0) {
          int w = text.indexOf(find);
          if (w == NOT_FOUND) {
            throw new IllegalArgumentException(
                String.format("Invalid text (%s) for format, cannot find '%s' delimiter.", text, find));
          }

          remainder = text.substring(w + find.length());
          text = text.substring(0, w);
        }
      }

      Object[] result = new Object[] { f, text };

      // Concat the result of continuing the parse on the result
      Object[] parseEachData = parseEach(remainder, form);
      Object[] appendedData = new Object[result.length + parseEachData.length];
      System.arraycopy(result, 0, appendedData, 0, result.length);
      System.arraycopy(parseEachData, 0, appendedData, result.length, parseEachData.length);
      return appendedData;
    }
  }

  /**
   * Copies the rest rather than changing the array, so cached forms stay intact.
   */
  private static Object[] getNextForm(Object[] form) {
    if (form.length == 0) {
      return EMPTY_OBJECTS;
    }

    int resultLength = form.length - 1;
    Object[] result = new Object[resultLength];
    System.arraycopy(form, 1, result, 0, resultLength);
    return result;
  }

  private static boolean isInFormatNumberCodes(int target, int[] codes) {
    for (int code : codes) {
      if (target == code) {
        return true;
      }
    }

    return false;
  }

  /**
   * Indexed by code. Each list holds positions in formats in ascending order, and the slot is null
   * when the code is absent. Every entry of formats must be a valid FORMATS index.
   */
  private static List<Integer>[] groupIndicesByFormatNumberCode(int[] formats) {
    List<Integer>[] idxByFormatNumberCode = new List[Format.FORMATS.length];
    for (int i = 0, length = formats.length; i < length; ++i) {
      List list = idxByFormatNumberCode[formats[i]];
      if (list == null) {
        list = new ArrayList();
        idxByFormatNumberCode[formats[i]] = list;
      }
      list.add(i);
    }

    return idxByFormatNumberCode;
  }

  /**
   * Returns the smallest position across all the given codes, not the first code in the array that
   * is present.
   */
  private static int getFirstIndexWithDesiredCode(List<Integer>[] idxByFormatNumberCode, int[] desiredCodes) {
    int minIndex = Integer.MAX_VALUE;

    for (int desiredCode : desiredCodes) {
      List<Integer> indices = idxByFormatNumberCode[desiredCode];
      if (indices != null) {
        for (int idx : indices) {
          if (idx < minIndex) {
            minIndex = idx;
          }
        }
      }
    }

    return minIndex == Integer.MAX_VALUE ? NOT_FOUND : minIndex;
  }

  private static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  /**
   * Drops every non-digit, so "2,014" gives "2014".
   */
  private static String retainDigits(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0, length = s.length(); i < length; ++i) {
      char c = s.charAt(i);
      if (isDigit(c)) {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Worked example: if the cutover were 29, "29" gives 2029 and "30" gives 1930. "014" gives 14.
   * Text with no digits parses as Integer.MIN_VALUE and stays negative.
   */
  private static int parseYear(String yrString) {
    yrString = retainDigits(yrString);

    int yr;
    try {
      yr = Integer.parseInt(yrString);
    } catch (NumberFormatException e) {
      yr = Integer.MIN_VALUE;
    }

    // Three or more digits are taken as the full year
    if (3 <= yrString.length()) {
      return yr;
    }

    // Two-digit years are placed in a century by the cutover
    if (yr <= DateConstructor.getTwoDigitYearCutover()) {
      return yr + 2000;
    }

    return yr + 1900;
  }

  // Recognizes month names by their prefixes, falling back to the digits in the text
  private static int parseMonth(String monthText) {
    String m = monthText.toLowerCase();
    int length = m.length();

    // Two characters or less are only parsed as a number
    if (2 < length) {
      // Any text of three or more characters that starts with "e" is taken as month 1.
      if (startsWithAny(m, "ja", "lo", "ge", "e")) {
        return 1; // jan
      } else if (startsWithAny(m, "f", "sp")) {
        return 2;
      } else if (startsWithAny(m, "mar", "maa", "le", "pr") || m.charAt(0) == 'm' && m.charAt(2) == 'r') {
        return 3;
      } else if (startsWithAny(m, "au", "ag", "oo")) {
        return 8;
      } else if (startsWithAny(m, "a", "gr")) {
        return 4;
      } else if (startsWithAny(m, "ma", "me", "bl", "po")) {
        return 5;
      } else if (startsWithAny(m, "jun", "gi", "zo")) {
        return 6;
      } else if (startsWithAny(m, "l", "jul", "ho")) {
        return 7;
      } else if (m.startsWith("jui")) {
        // The character at index 3 tells juin from juillet
        if (3 < length) {
          char char3 = m.charAt(3);
          if (char3 == 'n') {
            return 6;
          } else if (char3 == 'l') {
            return 7;
          }
        }
      } else if (!m.startsWith("sl") && startsWithAny(m, "s", "he")) {
        return 9;
      } else if (startsWithAny(m, "o", "wij")) {
        return 10;
      } else if (startsWithAny(m, "n", "sl")) {
        return 11;
      } else if (startsWithAny(m, "wi", "d")) {
        return 12;
      }
    }

    // Only do this as the parse of last resort.
    monthText = retainDigits(monthText);
    try {
      return Integer.parseInt(monthText);
    } catch (NumberFormatException e) {
      return Integer.MIN_VALUE;
    }
  }

  private static boolean startsWithAny(String s, String... prefixes) {
    for (String pre : prefixes) {
      if (s.startsWith(pre)) {
        return true;
      }
    }
    return false;
  }
}
