/*
 * Parses date and time text into a DATE, TIME or TIMESTAMP Value. A pattern string is compiled by
 * format() into an Object array: Integer entries are positions in Format.FORMATS and String
 * entries are literal characters. These compiled arrays are shared across threads through a
 * concurrent cache. parseText() splits the text at those literals with parseEach(), reads the
 * earliest value for each field group, adjusts and range-checks them, and passes them to the date,
 * time or timestamp constructors. The session-based parse() tries the locale's timestamp, date and
 * time patterns, then a fixed list of built-in patterns, before failing or reading the text as a
 * number.
 */
package com.torneno.core.type;

import com.torneno.core.Localization;
import com.torneno.core.expr.fn.datetime.DateConstructor;
import com.torneno.core.expr.fn.datetime.TimeConstructor;
import com.torneno.core.expr.fn.datetime.TimestampConstructor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ArrayUtils;

/**
 * must be thread safe!
 * Assume non-null args and that a non-null value will be returned.
 *
 */
public class ParseText {
  /**
   * Possible values of ampm in parseText. MILITARY (0) is the default and leaves the hour as read;
   * AM and PM switch on the 12-hour conversion.
   */
  private static final int MILITARY = 0;
  private static final int AM = 1;
  private static final int PM = 2;

  /**
   * Holds the recognised format codes. A code's numeric value is its position in FORMATS, and the
   * *_ANY arrays group those positions by the field they fill.
   */
  public static class Format {
    //MONTH Codes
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
    //YEAR Codes
    public static final String YYYY = "yyyy";
    public static final String YY = "yy";
    //DAY Codes
    public static final String DDD = "ddd";
    public static final String DD = "dd";
    public static final String D = "d";
    //HOUR Codes
    public static final String HH = "hh";
    public static final String H = "h";
    public static final String HHU = "HH";
    public static final String HU = "H";
    public static final String KK = "kk";
    public static final String K = "k";
    //MINUTE Codes
    public static final String MM_MINUTE = "mm";
    //SECOND Codes
    public static final String SS = "ss";
    // MILLISECOND Codes
    public static final String MS_SSS = "SSS";
    //AHM Codes
    public static final String AMPM_UP = "AM/PM";
    public static final String AMPM_LO = "am/pm";
    public static final String AP_UP = "A/P";
    public static final String AP_LO = "a/p";
    public static final String A = "a";
    public static final String AA = "aa";
    //ERA Codes
    public static final String HOUR_ERA = "[h]";
    public static final String SERIAL = "@";
    //NOT Parseable Format Codes
    public static final String DDDD = "dddd";
    public static final String EEEE = "EEEE";
    public static final String EEE = "EEE";
    public static final String Z = "z";
    public static final String ZZ = "zz";
    public static final String ZZZ = "zzz";
    public static final String ZZZZ = "zzzz";
    /**
     * Order matters here, because format2 takes the first entry that prefixes the pattern. Each
     * longer code therefore sits before its shorter prefix: mmmmm before mmmm before mmm, dddd
     * before ddd, yyyy before yy. MM_MINUTE repeats "mm" after MM_MONTH, so this loop never
     * matches it directly; format2 only reaches it by rewriting a month code once an hour code has
     * been seen.
     */
    private static String[] FORMATS = new String[] {
      MMMMM,
      MMMMMU,
      MMMM,
      MMMMU,
      MMM,
      MMMU,
      MM_MONTH,
      MM_MONTHU,
      MM_MINUTE,
      M,
      MU,
      YYYY,
      YY,
      DDDD,
      DDD,
      DD,
      D,
      HH,
      H, HHU, HU, KK, K,
      SS,
      AMPM_UP, AMPM_LO, HOUR_ERA,
      SERIAL,
      AP_UP, AP_LO, ZZZZ, ZZZ, ZZ, Z, EEEE, EEE, AA, A, MS_SSS
    };
    /**
     * Hard-coded because getFormatNumberCode refuses "mm". They must stay equal to the positions
     * of MM_MONTH (6) and MM_MINUTE (8) in FORMATS if that array is reordered.
     */
    private static final int MM_MONTH_N=6, MM_MINUTE_N=8;

    /**
     * Returns the first FORMATS position whose string equals the code. Case matters, so "MM" and
     * "mm" give different positions. It runs during class initialisation, so an unknown string in
     * the constants below would make the class fail to load.
     */
    private static int getFormatNumberCode(String format) {
      //ambiguous format
      if (MM_MINUTE.equals(format)) {
        throw new IllegalArgumentException("Ambiguous format: "+MM_MINUTE);
      }
      for (int i = 0; i < FORMATS.length; ++i) {
        if (FORMATS[i].equals(format)) return i;
      }
      throw new IllegalArgumentException("Unknown format: "+format);
    }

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

    /**
     * Field groups used by parseText. For each group it takes the code appearing earliest in the
     * parsed text, so a second year or hour code in the same pattern is ignored.
     */
    private static final int[] AMPM_ANY = new int[] {AMPM_UP_N,AMPM_LO_N,AP_UP_N,AP_LO_N,AA_N,A_N};
    private static final int[] MONTH_ANY = new int[] {MM_MONTH_N, MMMMM_N,MMMM_N,MMM_N,M_N,
      MMMMMU_N,MMMMU_N,MMMU_N,MM_MONTHU_N,MU_N};
    private static final int[] DATE_ANY = new int[] {DDD_N, DD_N, D_N};
    private static final int[] YEAR_ANY = new int[] {YYYY_N, YY_N};
    private static final int[] HOUR_ANY = new int[] {HH_N, H_N, HHU_N, HU_N, KK_N, K_N};
    private static final int[] MINUTE_ANY = new int[] {MM_MINUTE_N};
    private static final int[] SECOND_ANY = new int[] {SS_N};
    private static final int[] MS_ANY = new int[] {MS_SSS_N};
    private static final int[] HOUR_ERA_ANY = new int[] {HOUR_ERA_N};
    private static final int[] SERIAL_ANY = new int[] {SERIAL_N};
    /** whether includes millisecond or not we should not parse any of the following formats **/
    private static final int UNPARSEABLE_ANY[] = new int[] {ZZZ_N,ZZZZ_N,DDDD_N,EEEE_N,EEE_N,Z_N,ZZ_N};
  }

  private static final Object[] EMPTY_OBJECTS = new Object[] {};
  private static final int NOT_FOUND = -1;
  /**
   * FORM_CACHE and EMPTY_OBJECTS must stay declared above the FORMAT_BUILTIN fields. Static fields
   * initialise in textual order, and format(), called from those initialisers, needs both. The
   * cache maps a pattern string to its compiled token array.
   */
  private static final ConcurrentHashMap<String, Object[]> FORM_CACHE = new ConcurrentHashMap<String, Object[]>();
  /**
   * Length of each FORMATS string, at the same index.
   */
  private static final int[] FORMATSC = new int[Format.FORMATS.length];

  static {
    for (int i=0; i<Format.FORMATS.length; ++i) {
      FORMATSC[i] = Format.FORMATS[i].length();
    }
  }
  /**
   * Compiled at class load. Example: "mm/dd/yyyy" has no hour code before its "mm", so it compiles
   * to [6, "/", 15, "/", 11]: month, slash, day, slash, year.
   */
  private static final Object[] FORMAT_BUILTIN1 = format("mm/dd/yyyy");
  private static final Object[] FORMAT_BUILTIN2 = format("hh:mm:ss a");
  private static final Object[] FORMAT_BUILTIN3 = format("hh:mm a");
  private static final Object[] FORMAT_BUILTIN4 = format("dd-mm-yyyy");
  private static final Object[] FORMAT_BUILTIN5 = format("hh:mm:ss");
  private static final Object[] FORMAT_BUILTIN6 = format("hh:mm");
  /**
   * Kept out of BUILT_IN_FORMATS. It is used only when the locale's time pattern is "h:mm a", to
   * read the text again with seconds.
   */
  private static final Object[] FORMAT_SUPPLEMENT = format("h:mm:ss a");

  /**
   * Tried in this order by parse(text, strict, session) once every locale pattern has thrown.
   */
  private static final Object[][] BUILT_IN_FORMATS = new Object[][] {
    FORMAT_BUILTIN1,
    FORMAT_BUILTIN2,
    FORMAT_BUILTIN3,
    FORMAT_BUILTIN4,
    FORMAT_BUILTIN5,
    FORMAT_BUILTIN6,
  };

  /**
   * Returns the compiled form for a pattern, compiling it on a cache miss. When two threads miss
   * together, putIfAbsent stores only one array and the other thread reads that one back, so every
   * caller gets the stored array.
   */
  private static Object[] format(String fmt) {
    Object[] form = FORM_CACHE.get(fmt);
    if (form == null) {
      form = format2(fmt, false);
      if (FORM_CACHE.putIfAbsent(fmt, form) != null) {
        form = FORM_CACHE.get(fmt);
      }
    }
    return form;
  }

  /**
   * Compiles a pattern recursively, one token per call, and returns this token in front of the
   * tokens for the rest. hourFound travels down the recursion so that any "mm" after an hour code
   * becomes the minute code. Before an hour it stays the month: "hh:mm" gives [17, ":", 8] while
   * "mm/dd" gives [6, "/", 15].
   */
  private static Object[] format2(String fmt, boolean hourFound) {
    if (fmt.isEmpty()) return EMPTY_OBJECTS;

    // A backslash makes the next character a literal even when it would start a code. A lone
    // trailing backslash fails this test and becomes a literal itself below.
    if (fmt.charAt(0) == '\\' && fmt.length() > 1) {
      String head = String.valueOf(fmt.charAt(1));
      Object[] tail = format2(fmt.substring(2), hourFound);
      return prepend(head, tail);
    }

    // The first match in FORMATS order wins, which is why that array lists longer codes first.
    for (int i = 0; i < Format.FORMATS.length; ++i) {
      if (fmt.startsWith(Format.FORMATS[i])) {
        Integer fmtn = i;
        if (isInFormatNumberCodes(fmtn,Format.HOUR_ANY)) {
          hourFound = true;
        }
        if (fmtn == Format.MM_MONTH_N && hourFound) {
          //if we have a minute
          fmtn = Format.MM_MINUTE_N;
        }
        fmt = fmt.substring(Format.FORMATS[fmtn].length());
        Object[] tail = format2(fmt, hourFound);
        return prepend(fmtn, tail);
      }
    }

    //no format code matched, treat the character as a literal and move on
    String head = String.valueOf(fmt.charAt(0));
    Object[] tail = format2(fmt.substring(1), hourFound);
    return prepend(head, tail);
  }

  /**
   * Builds a new array one longer instead of changing tail, so forms kept in the cache are not
   * altered afterwards.
   */
  private static Object[] prepend(Object head, Object[] tail) {
    Object[] result = new Object[1 + tail.length];
    result[0] = head;
    System.arraycopy(tail, 0, result, 1, tail.length);
    return result;
  }

  /**
   * Tries the locale's timestamp, date and time patterns in order, then each built-in pattern, and
   * returns the first result that does not throw. For the time pattern "h:mm a", a successful
   * parse is replaced by a parse with the h:mm:ss a form; if that throws, control still drops to
   * the built-ins. When all fail, strict wraps the last built-in failure in a RuntimeException;
   * otherwise the text is read as a number and made into a timestamp.
   */
  public static Value parse(String text, boolean strict, Session session) {
    Locale locale = Localization.validateLocale(session);
    String pattern = Localization.getTimestamp(locale);
    try {
      return parse(text, pattern);
    } catch (Exception e) {
      pattern = Localization.getDate(locale);
      try {
        return parse(text, pattern);
      } catch (Exception e1) {
        pattern = Localization.getTime(locale);
        try {
          Value v = parse(text, pattern);
          return "h:mm a".equals(pattern) ? parseText(text, FORMAT_SUPPLEMENT) : v;
        } catch (Exception e2) {
          // Keeps the failure of the last built-in tried, which becomes the cause of the
          // strict-mode exception.
          Exception lastException = null;
          for (Object[] format : BUILT_IN_FORMATS) {
            try {
              return parseText(text, format);
            } catch (Exception e3) {
              lastException = e3;
              //go to the next format
            }
          }
          if (strict) {
            throw new RuntimeException(lastException);
          } else {
            Double d = Cast.parseDouble(text);
            return Type.TIMESTAMP.valueOf(d);
          }
        }
      }
    }
  }

  /**
   * Compiles or fetches the pattern, then parses. Exceptions from either step go to the caller,
   * which is what lets the session overload move on to its next pattern.
   */
  public static Value parse(String text, String pattern) {
    Object[] form = format(pattern);
    return parseText(text, form);
  }

  /**
   * Builds a Value from text with a compiled form. It splits the text into code/value pairs and
   * rejects unsupported codes. It then reads each field group, converts the hour and range-checks
   * the fields. The result is a timestamp when date and time fields were both read, a date or a
   * time when only one kind was, and an exception when neither was.
   */
  private static Value parseText(String text, Object[] form) {
    boolean foundFormatSignal = false;
    boolean foundTrailingString = false;
    // Requires at least one code, other than the final token, to be followed by a literal, since
    // parseEach splits the text only at literals. Example: "hhmm" compiles to [17, 8] and is
    // rejected. A lone "yyyy" passes because its only code is the final token.
    for (int i = 0; i < form.length; i++) {
      if (form[i] instanceof Integer && (i < (form.length-1))) {
        foundFormatSignal = true;
        if (form[i + 1] instanceof String) {
          foundTrailingString = true;
        }
      }
    }

    if (foundFormatSignal && !foundTrailingString) {
      throw new IllegalArgumentException("Invalid format for " +
          "parsing, must contain at least one character between format codes.");
    }

    // Returns alternating code and value entries, one pair for each code reached before the text
    // ran out.
    Object[] parsedEach = parseEach(text, form); // must iterate to find delimiters
    int halfLength = parsedEach.length / 2;
    int codes[] = new int[halfLength];
    String values[] = new String[halfLength];
    for (int i = 0; i < halfLength; ++i) {
      codes[i] = (int) parsedEach[i * 2];
      values[i] = (String) parsedEach[i * 2 + 1];
    }

    boolean date = false;
    int mo = 0, da = 0, yr = 0;
    boolean time = false, tset = false;
    int hr=0, mi=0, ss=0, ms=0, ampm=0;

    // Maps each code to the pair positions that hold it, so each group lookup below scans only
    // that group's lists.
    List<Integer>[] idxByFormatNumberCode = groupIndicesByFormatNumberCode(codes);
    int idx = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.SERIAL_ANY);
    if (idx != NOT_FOUND) throw new RuntimeException("Unsupported format code: "+Format.SERIAL);
    idx = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.UNPARSEABLE_ANY);
    if (idx != NOT_FOUND) throw new RuntimeException("Unsupported format code: "+Format.FORMATS[codes[idx]]);

    // [h] only marks the result as a date and requires a day code; its own value is never read.
    idx = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.HOUR_ERA_ANY);
    if (idx != NOT_FOUND) {
      date = true;
      //if we have the hour era, we need a date format
      if ((getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.DATE_ANY)) == NOT_FOUND) {
        throw new RuntimeException("Unsupported format code: "+Format.HOUR_ERA);
      }
    }

    // A field absent from the pattern keeps 0, which the range checks accept. An unreadable year,
    // month, day, hour, minute or second comes back negative from the helpers and fails those
    // checks.
    idx = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.YEAR_ANY);
    if (idx != NOT_FOUND) { date = true; yr = parseYear(values[idx]); }
    idx = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.MONTH_ANY);
    if (idx != NOT_FOUND) { date = true; mo = parseMonth(values[idx]); }
    idx = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.DATE_ANY);
    if (idx != NOT_FOUND) { date = true; da = parseDigits(values[idx]); }

    idx = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.HOUR_ANY);
    if (idx != NOT_FOUND) { time = true; hr = parseDigits(values[idx]); }
    idx = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.MINUTE_ANY);
    if (idx != NOT_FOUND) { time = true; mi = parseDigits(values[idx]); }
    idx = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.SECOND_ANY);
    if (idx != NOT_FOUND) { time = true; ss = parseDigits(values[idx]); }
    idx = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.MS_ANY);
    if (idx != NOT_FOUND) { time = true; ms = parseDigits(values[idx]); }

    idx = getFirstIndexWithDesiredCode(idxByFormatNumberCode, Format.AMPM_ANY);
    if (idx!=NOT_FOUND) {
      // Any value containing p or P means PM; anything else, including an empty value, means AM.
      String ap = values[idx];
      if (!(ap.contains("p") || ap.contains("P"))) ampm = AM;
      else ampm = PM;
    }

    if (time) {
      // With AM/PM present the hour is on a 12-hour clock: 12 AM gives 0, 12 PM stays 12, and 3 PM
      // gives 15. An hour of 24, whether read directly or reached here, is folded to 0, while 13
      // PM becomes 25 and fails the check below.
      if (ampm==AM && hr==12) hr = 0;
      else if (ampm==PM && hr==12) hr = 12;
      else if (ampm==PM) hr += 12;
      // Double check if the above statements set hr value to 24
      if (hr==24) hr=0;

      if (hr < 0 || hr > 23) throw new IllegalArgumentException(String.format("Invalid hour (%s)", hr));
      if (mi < 0 || mi > 59) throw new IllegalArgumentException(String.format("Invalid minute (%s)", mi));
      if (ss < 0 || ss > 59) throw new IllegalArgumentException(String.format("Invalid second (%s)", ss));
      tset = true;
    }

    if (date) {
      // Year may be anything from 0 to 10000, and month or day may be 0. These reach the date and
      // timestamp constructors as they are.
      if (yr < 0 || yr > 10000) throw new IllegalArgumentException(String.format("Invalid year (%s)", yr));
      if (mo < 0 || mo > 12) throw new IllegalArgumentException(String.format("Invalid month (%s)", mo));
      if (da < 0 || da > 31) throw new IllegalArgumentException(String.format("Invalid date (%s)", da));
      if (tset) {
        Double ts = TimestampConstructor.timestamp(true, true, true, yr, mo, da, hr, mi, ss, ms);
        return Type.TIMESTAMP.valueOf(ts);
      }
      Integer dateValue = DateConstructor.date(yr, mo, da, true);
      return Type.DATE.valueOf(dateValue);
    }

    if (tset) {
      Integer timeValue = TimeConstructor.time(hr, mi, ss, ms);
      return Type.TIME.valueOf(timeValue);
    }

    // Reached when no date or time field was read, for example when the form holds only literals
    // or only an AM/PM code.
    throw new IllegalArgumentException(String.format("Invalid text for timestamp format (%s).", form));
  }

  /**
   * Reads the leading run of digits: "07pm" gives 7, while "" or "x1" gives Integer.MIN_VALUE. A
   * run too long for an int makes Integer.valueOf throw NumberFormatException.
   */
  private static int parseDigits(String text) {
    int i;
    for (i = 0; i < text.length(); ++i) {
      if (!isDigit(text.charAt(i))) break;
    }
    if (i == 0) return Integer.MIN_VALUE;
    if (i < text.length()) text = text.substring(0, i);
    return Integer.valueOf(text);
  }

  /**
   * Splits text against the form recursively. A literal token skips as many characters as it has
   * without comparing them, and text shorter than the literal throws. A code token takes the text
   * up to the next literal, or all remaining text when it is the last token or that literal ends
   * the form. Example: "10:30 pm" with [17, ":", 8, " ", 37] gives [17, "10", 8, "30", 37, "pm"].
   */
  private static Object[] parseEach(String text, Object[] form) {
    if (form.length == 0 || text.isEmpty()) return EMPTY_OBJECTS;
    Object token = form[0];
    form = getNextForm(form);
    if (token instanceof String) {
      text = text.substring(((String) token).length());
      return parseEach(text, form);
    }

    String remainder = null;
    // remainder stays null when the delimiter is the final token. The recursive call then returns
    // at once on the empty form, before text is read.
    if (form.length == 0) remainder = "";
    else {
      String find = form[0].toString();
      form = getNextForm(form);

      if (form.length > 0) {
        // The first occurrence ends the value, so a value cannot itself contain its delimiter.
        int delimiterIndex = text.indexOf(find);
        if (delimiterIndex == NOT_FOUND) {
          throw new IllegalArgumentException(String.format("Invalid text (%s) for format, cannot find '%s' delimiter.", text, find));
        }
        remainder = text.substring(delimiterIndex + find.length());
        text = text.substring(0, delimiterIndex);
      }
    }

    Object[] result = new Object[] {token, text};
    result = ArrayUtils.addAll(result, parseEach(remainder, form));
    return result;
  }

  /**
   * ArrayUtils.remove returns a copy, leaving the caller's array, which may be a cached form,
   * unchanged.
   */
  private static Object[] getNextForm(Object[] form) {
    if (form.length == 0) return EMPTY_OBJECTS;
    return ArrayUtils.remove(form, 0);
  }

  private static boolean isInFormatNumberCodes(int target, int[] codes) {
    for (int code : codes)
      if (target == code)
        return true;
    return false;
  }

  /**
   * Map of format Integers groups to a list of indicies where the groups exist
   * Assumes any string format numbers have been removed. Does not assume the groups only exist once, otherwise, we don't need indicies into codes
   */
  private static List<Integer>[] groupIndicesByFormatNumberCode(int[] formats) {
    // Indexed by code, i.e. FORMATS position. Each slot lists, in ascending order, the positions
    // in formats where that code occurs, or is null when it never occurs. Example: [6, 15, 11]
    // fills slots 6, 15 and 11 with [0], [1] and [2].
    @SuppressWarnings("unchecked")
    List<Integer>[] idxByFormatNumberCode = new List[Format.FORMATS.length];
    int length = formats.length;
    for (int i = 0; i < length; ++i) {
      List<Integer> list = idxByFormatNumberCode[formats[i]];
      if (list==null) {
        list = Lists.newArrayList();
        idxByFormatNumberCode[formats[i]] = list;
      }
      list.add(i);
    }
    return idxByFormatNumberCode;
  }

  /**
   * Returns -1 if the group of desiredCodes doesn't exist
   */
  private static int getFirstIndexWithDesiredCode(List<Integer>[] idxByFormatNumberCode, int[] desiredCodes) {
    // Takes the smallest position across every code in the group. MAX_VALUE means none was seen
    // and becomes NOT_FOUND.
    int minIndex = Integer.MAX_VALUE;
    for (int desiredCode : desiredCodes) {
      List<Integer> indices = idxByFormatNumberCode[desiredCode];
      if (indices != null) {
        for (Integer idx : indices)
          if (idx < minIndex) minIndex = idx;
      }
    }
    if (minIndex == Integer.MAX_VALUE) return NOT_FOUND;
    return minIndex;
  }

  private static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  /**
   * Keeps every digit anywhere in the string, not just a leading run: "'23" gives "23", and "2a0"
   * gives "20".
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
   * Keeps all digits. Three or more are taken as the full year, so "023" gives 23. One or two
   * digits are placed in a century by DateConstructor.TWO_DIGIT_YEAR_CUTOVER: at or below it, add
   * 2000; above it, add 1900. No digits gives Integer.MIN_VALUE, which stays negative after either
   * addition and fails the year check.
   */
  private static int parseYear(String yrString) {
    yrString = retainDigits(yrString);
    int yr;

    try {
      yr = Integer.valueOf(yrString);
    } catch (NumberFormatException e) {
      yr = Integer.MIN_VALUE;
    }

    if (3 <= yrString.length()) return yr;

    if (yr <= DateConstructor.TWO_DIGIT_YEAR_CUTOVER) return yr + 2000;
    else return yr + 1900;
  }

  /**
   * Text longer than two characters is first matched, lowercased, against month-name prefixes.
   * Shorter text, or text no prefix matches, falls back to all of its digits, and to
   * Integer.MIN_VALUE when there are none.
   */
  private static int parseMonth(String monthText) {

    String m = monthText.toLowerCase();
    int length = m.length();
    // Checks run in order and the first hit wins, so longer prefixes come before shorter ones that
    // would also match. Thus "au" (8) precedes "a" (4), "mar" (3) precedes "ma" (5), and "sp" (2)
    // precedes "s" (9): "august" gives 8 and "april" gives 4.
    if (2 < length) {
      //handle text codes
      if (startsWithAny(m, "ja", "lo", "ge", "e")) return 1;
      if (startsWithAny(m, "f", "sp")) return 2;
      // The length guard above makes charAt(2) safe. This test takes any text with m first and r
      // third as month 3.
      if (startsWithAny(m, "mar", "maa", "le", "pr") || (m.charAt(0) == 'm' && m.charAt(2) == 'r')) return 3;
      if (startsWithAny(m, "au", "ag", "oo")) return 8;
      if (startsWithAny(m, "a", "gr")) return 4;
      if (startsWithAny(m, "ma", "me", "bl", "po")) return 5;
      if (startsWithAny(m, "jun", "gi", "zo")) return 6;
      if (startsWithAny(m, "l", "jul", "ho")) return 7;
      // Text starting with "jui" is decided by its fourth character: n gives 6 and l gives 7. Any
      // other "jui" text, including "jui" alone, skips the 9 to 12 checks and goes to the digit
      // fallback.
      if (m.startsWith("jui")) {
        if (3 < length) {
          char char3 = m.charAt(3);
          if (char3 == 'n') return 6;
          if (char3 == 'l') return 7;
        } //else let this get to the parse digits at the end
      } else {
        if (startsWithAny(m, "s", "he")) return 9;
        if (startsWithAny(m, "o", "wij")) return 10;
        if (startsWithAny(m, "n", "sl")) return 11;
        if (startsWithAny(m, "wi", "d")) return 12;
      }
    }

    //integer code
    monthText = retainDigits(monthText);
    // Digits come from the original text, so "03" gives 3. The range is left to the month check in
    // parseText.
    try {
      return Integer.valueOf(monthText);
    } catch (NumberFormatException e) {
      return Integer.MIN_VALUE;
    }
  }

  private static boolean startsWithAny(String s, String... prefixes) {
    for (String pre : prefixes)
      if (s.startsWith(pre))
        return true;
    return false;
  }
}
