/*
 * Formats a value as text using a date, time or number pattern. op reads the pattern from the
 * second argument, and format unwraps nested Variants to find the underlying type before choosing
 * a path. Time and date values go through their integer storage to timeToText or dateToText. Any
 * other value is cast to a timestamp with time zone. Each date path converts the pattern with
 * Localization.excelPatternToDateFormatPattern and reuses an ICU SimpleDateFormat from a
 * per-thread cache keyed by pattern and locale. On the timestamp path, a pattern that fails that
 * conversion with NumberFormatException is formatted as a number through SimpleText instead, using
 * this class's color and number formatters.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Localization;
import com.torneno.core.Structure;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.fn.datetime.ToGMT;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.util.DateTimeUtils;
import com.torneno.util.TimeZoneUtilsICU;
import com.torneno.core.expr.portable.common.Tolerance;
import com.ibm.icu.text.SimpleDateFormat;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Text extends Signature {
  private static final long serialVersionUID = 1L;

  /**
   * One shared instance serves every doubleToText call; TextColorFormatter has no fields, so
   * sharing it carries no state between calls.
   */
  private static final TextColorFormatter FORMATTER = new TextColorFormatter();
  /**
   * There are three separate caches because the timestamp path sets each new formatter's zone to
   * GMT while the time and date paths keep the formatter's default zone. A single map keyed only
   * on pattern and locale would hand one path a formatter configured for another. ThreadLocal
   * gives each thread its own map, so one formatter instance is never used by two threads.
   */
  private static final SimpleDateFormatThreadLocal simpleDateFormatThreadLocalTime = new SimpleDateFormatThreadLocal();
  private static final SimpleDateFormatThreadLocal simpleDateFormatThreadLocalDate = new SimpleDateFormatThreadLocal();
  private static final SimpleDateFormatThreadLocal simpleDateFormatThreadLocalTimestamp = new SimpleDateFormatThreadLocal();

  public Text() {
    // The declared result is STRING; position 0 is the value to format, typed VARIANT, and
    // position 1 is the STRING pattern.
    super(Type.STRING,  new Type[] {Type.VARIANT, Type.STRING});
  }

  @Override
  protected Value checkParameterType(Value value, int index, AppianScriptContext context) {
    // A TIMESTAMP_WITH_TZ argument is returned untouched so its own time zone reaches format. Any
    // other value whose type differs from the declared one for its position is cast to that type
    // using the session.
    Type sigType = getSignature()[index];
    if (value.getType().equals(Type.TIMESTAMP_WITH_TZ)) {
      return value;
    } else if (!sigType.equals(value.getType())) {
      return sigType.cast(value, context.getSession());
    }
    return value;
  }

  @Override
  @SuppressWarnings("boxing")
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    // This cast relies on checkParameterType having already turned position 1 into a STRING value.
    String format = (String) params[1].getValue();
    // A null pattern yields a null string without examining the value at all.
    if (format == null) {
      return Type.STRING.valueOf(null);
    }
    Session session = context.getSession();
    return Type.STRING.valueOf(format(params[0], format, session));
  }

  @SuppressWarnings("boxing")
  public static String format(Value value, String format, Session session) {
    try {
        // if type is a variant, strip away all variants to get the foundation type;
        // otherwise, just use the value's type
        Object o = value.getValue();
        Type type;
        if (o instanceof Variant) {
          Variant variant = (Variant) o;
          // This loop descends until the inner value is no longer a Variant. For example,
          // Variant(Variant(date)) stops at the inner Variant, whose type's foundation then picks
          // the path.
          for (Object checkValue = variant.getValue(); checkValue instanceof Variant; ) {
            variant = (Variant) checkValue;
            checkValue = variant.getValue();
          }
          type = variant.getType().getFoundation();
        } else {
          type = value.getType();
        }

        if (Type.TIME.equals(type)) {
          Integer idate = Type.TIME.castStorage(value, session);
          return timeToText(format,idate, session);
        } else if (Type.DATE.equals(type) || Type.DATE_WITH_TZ.equals(type)) {
          Integer idate = Type.DATE.castStorage(value, session);
          return dateToText(format,idate, session);
        } else {
          // try TIMESTAMP_WITH_TZ as last resort
          TimestampWithTimezone v = Type.TIMESTAMP_WITH_TZ.castStorage(value, session);
          TimeZone tz= v.getTimeZone();
          double ts = v.getTimestamp();
          return timestampWithTimeZoneToText(format, ts, session, tz);
        }
  } catch (InvalidTypeException e) {
    throw new FunctionException("Invalid type: " + e.getMessage(), e);
  }
  }


  private static String getPositiveFormat(String format) {
    // Keeps only the section before the first semicolon: "h:mm;[Red]h:mm" becomes "h:mm", and a
    // pattern with no semicolon is returned whole. Only the time and date paths call this; the
    // timestamp path passes the full pattern on.
    int i = format.indexOf(";");
    return -1 == i ? format : format.substring(0, i);
  }

  private static String timeToText(String format, Integer value, Session session) {
    // Null or Integer.MIN_VALUE storage yields an empty string rather than an error.
    if (null != value && !value.equals(Integer.MIN_VALUE)) {
      Time time = Cast.toJavaTime(value);      
      Locale locale = Localization.validateLocale(session);
      format = getPositiveFormat(format);
      com.ibm.icu.util.TimeZone icuTz = TimeZoneUtilsICU.getTimeZoneOrGMT(session.getTimeZone().getID());
      // The daylight-saving flag is computed for this time in the session zone and passed to the
      // pattern conversion together with the ICU zone. That zone falls back to GMT when the
      // session's zone ID is not recognised.
      format = Localization.excelPatternToDateFormatPattern(format, locale, icuTz, time, isTimestampOnDayLightSaving(time, session.getTimeZone()), true);
      
      Map<SimpleDateFormatCacheKey, SimpleDateFormat> threadLocalCache = simpleDateFormatThreadLocalTime.get();
      SimpleDateFormatCacheKey cacheKey = new SimpleDateFormatCacheKey(format, locale);
      
      // Get-or-create: the converted pattern plus locale finds an existing formatter for this
      // thread, and a missing one is built once and stored for later calls.
      SimpleDateFormat dateFormat = threadLocalCache.get(cacheKey);
      if (dateFormat == null) {
        dateFormat = new SimpleDateFormat(format, locale);
        threadLocalCache.put(cacheKey, dateFormat);
      }
      
      return dateFormat.format(time);
    } else {
      return "";
    }
  }

  private static String dateToText(String format, Integer value, Session session) {
    if (null != value && !value.equals(Integer.MIN_VALUE)) {
      // Storage outside the range accepted by Cast.validateKTimeStamp is not formatted; instead
      // the result reads "Date out of range (n)", where n is the floored storage value.
      if (!Cast.validateKTimeStamp(value)) {
        return "Date out of range (" + Tolerance.floor(value) + ")";
      } else {
        Date date = Cast.toJavaDate(value);
        Locale locale= Localization.validateLocale(session);
        format = getPositiveFormat(format);
        com.ibm.icu.util.TimeZone icuTz = TimeZoneUtilsICU.getTimeZoneOrGMT(session.getTimeZone().getID());
        format = Localization.excelPatternToDateFormatPattern(format, locale, icuTz, date, isTimestampOnDayLightSaving(date, session.getTimeZone()), true);
        
        Map<SimpleDateFormatCacheKey, SimpleDateFormat> threadLocalCache = simpleDateFormatThreadLocalDate.get();
        SimpleDateFormatCacheKey cacheKey = new SimpleDateFormatCacheKey(format, locale);
        
        SimpleDateFormat dateFormat = threadLocalCache.get(cacheKey);
        if (dateFormat == null) {
          dateFormat = new SimpleDateFormat(format, locale);
          threadLocalCache.put(cacheKey, dateFormat);
        }
        
        return dateFormat.format(date);
      }
    } else {
      return "";
    }
  }
  
  /**
   * Given a Date and a TimeZone, returns true if this time falls in daylight saving time
   * @param ts Date to be checked
   * @param tz TimeZone of this Date
   * @return true if the TimeZone uses daylight saving time and the Date is in it, otherwise false
   */
  private static final boolean isTimestampOnDayLightSaving(Date ts, TimeZone tz) {
    Calendar cal = newGregorianCalendar();
    cal.setTime(ts);
    // useDaylightTime is tested first, so a zone that never observes daylight saving always gives
    // false.
    return  tz.useDaylightTime() && tz.inDaylightTime(cal.getTime());
  }

  @SuppressWarnings("boxing")
  private static String timestampWithTimeZoneToText(String format, Double value, Session session, TimeZone tz) {
    // A null or NaN timestamp yields an empty string.
    if (null != value && !Double.isNaN(value)) {
      com.ibm.icu.util.TimeZone icuTz = TimeZoneUtilsICU.getTimeZoneOrGMT(tz.getID());      
      // ts is value shifted by ToGMT.add for zone tz. Because the cached formatter runs in GMT,
      // printing tsLocal shows the shifted clock fields with no further zone adjustment.
      Double ts = ToGMT.add(value, tz);
      
      //need to strip precision from xml std values here
      Timestamp tsGmt = DateTimeUtils.toJavaUnroundedTimestamp(value);
      Timestamp tsLocal = DateTimeUtils.toJavaUnroundedTimestamp(ts);
      // Both timestamps are rounded to whole seconds before use. For example, 1499 ms becomes 1000
      // and 1500 becomes 2000.
      tsGmt.setTime(round(tsGmt.getTime()));
      tsLocal.setTime(round(tsLocal.getTime()));
      
      Locale locale= Localization.validateLocale(session);
      // The daylight-saving flag is taken from the unshifted timestamp checked against tz.
      boolean isTimestamp= isTimestampOnDayLightSaving(tsGmt,tz);
      try {
        // A NumberFormatException here means the pattern is not a usable date pattern. The
        // original unshifted value is then formatted as a number with the untouched pattern,
        // before any range check.
        format = Localization.excelPatternToDateFormatPattern(format, locale, icuTz, tsLocal, isTimestamp,false);
      } catch(NumberFormatException e) {
        return doubleToText(format, value, session); //invalid format
      }
      // The range check applies to the shifted value. It comes after the pattern conversion, so
      // number patterns never reach it.
      if (!Cast.validateKTimeStamp(ts)) {
        return "Date out of range (" + Tolerance.floor(ts) + ")";
      } else {
        Map<SimpleDateFormatCacheKey, SimpleDateFormat> threadLocalCache = simpleDateFormatThreadLocalTimestamp.get();
        SimpleDateFormatCacheKey cacheKey = new SimpleDateFormatCacheKey(format, locale);
        
        SimpleDateFormat dateFormat = threadLocalCache.get(cacheKey);
        if (dateFormat == null) {
          dateFormat = new SimpleDateFormat(format, locale);
          // The GMT zone is set only when a formatter is first created, and cached formatters keep
          // it. This is why this cache is not shared with the time and date paths.
          dateFormat.setTimeZone(TimeZoneUtilsICU.GMT);
          threadLocalCache.put(cacheKey, dateFormat);
        }
        
        return dateFormat.format(tsLocal); 
      }
    } else {
      return "";
    }
  }


  /**
   * Cache key pairing a converted pattern with a locale; two keys are equal when both fields are
   * equal or both null.
   */
  private static class SimpleDateFormatCacheKey {
    private String format;
    private Locale locale;
    
    public SimpleDateFormatCacheKey(String format, Locale locale) {
      this.format = format;
      this.locale = locale;
    }
    
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof SimpleDateFormatCacheKey)) {
        return false;
      }
      
      SimpleDateFormatCacheKey other = (SimpleDateFormatCacheKey) o;
      
      if (format != null || other.format != null) { // if either is not null
        if (format == null || other.format == null) { // if one is null but the other is not
          return false;
        }
        
        if (!format.equals(other.format)) {
          return false;
        }
      }  
      
      if (locale == null && other.locale == null) {
        return true;
      }
      
      if (locale == null || other.locale == null) { // if one is null but the other is not
        return false;
      }
      
      return locale.equals(other.locale);
    } 
    
    @Override
    public int hashCode() {
      // Equal keys have equal fields, so they always produce equal hashes. When format is null,
      // the multiply by 23 is skipped and only the locale hash is added to 21.
      int hashCode = 21;
      if (format != null) {
        hashCode += format.hashCode();
        hashCode *= 23;
      }
      if (locale != null) {
        hashCode += locale.hashCode();
      }
      return hashCode;
    }
  }
  
  private static class SimpleDateFormatThreadLocal extends ThreadLocal<Map<SimpleDateFormatCacheKey, SimpleDateFormat>> {
    @Override
    protected Map<SimpleDateFormatCacheKey, SimpleDateFormat> initialValue() {
        // Each thread starts with an empty map the first time it calls get on this cache.
        return new HashMap<SimpleDateFormatCacheKey, SimpleDateFormat>();
    }
  }
  
  /**
   * Rounds milliseconds to the nearest second
   */
  private static long round(long timestamp) {
    return 1000 * ((timestamp + 500) / 1000L);
  }

  /**
   * Parallel to COLOR_VALUES: the name at index i maps to the value at index i, so the two arrays
   * must keep the same length and order.
   */
  public static String[] COLOR_NAMES =
    new String[] {"black", "blue", "cyan",  "green", "magenta", "red",
                  "white", "yellow", "aqua", "fuschia", "gray", "lime",
                  "maroon", "navy", "olive", "purple", "silver", "teal"};

  /**
   * Some entries repeat: aqua and cyan share one value, and so do fuschia and magenta.
   */
  public static String[] COLOR_VALUES =
    new String[] {"#000000", "#0000FF", "#00FFFF",  "#00FF00", "#FF00FF", "#FF0000",
                  "#FFFFFF", "#FFFF00", "#00FFFF",  "#FF00FF", "#808080", "#00FF00",
                  "#800000", "#000080", "#808000", "#800080", "#c0c0c0", "#008080"};

  /**
   * Filled once by the static block below; keys are lowercase, matching the lowercased tag lookup
   * in TextColorFormatter.
   */
  static Map<String,String> COLORS = new HashMap<String,String>();
  static {
    for (int i = 0; i < COLOR_NAMES.length; ++i) {
      COLORS.put(COLOR_NAMES[i], COLOR_VALUES[i]);
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    // Declares that the result is either a string or a list of strings.
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  private static class TextColorFormatter implements SimpleText.ColorFormatter {
    public void format(StringBuilder sbLeft, StringBuilder sbRight, String tag, String format) {
      // Specifically ignore format.
      String ltag = tag.toLowerCase();
      String color = COLORS.get(ltag);
      if (null != color) {
        sbLeft.append("<font color=\"").append(color).append("\">");
        sbRight.append("</font>");
      } else if (tag.length() == 7 && tag.charAt(0) == '#') {
        // Ensure [#nnnnnn]
        StringBuilder sb = new StringBuilder("#");
        for (int i = 1; i < tag.length(); ++i) {
          // Each character is checked on the lowercased copy, but the original character is
          // appended, so the caller's letter case is kept.
          char ch = ltag.charAt(i);
          if ((ch >= 'a' && ch <= 'f') || (ch >= '0' && ch <= '9')) {
            sb.append(tag.charAt(i));
          } else {
            // Invalid, output "[" tag "]"
            sbLeft.append('[').append(tag).append(']');
            return;
          }
        }
        sbLeft.append("<font color=\"").append(sb.toString()).append("\">");
        sbRight.append("</font>");
      } else {
        // An unknown tag is written back as literal bracketed text, and no closing tag is added to
        // sbRight.
        sbLeft.append('[').append(tag).append(']');
      }
    }
  }

  private static class TextNumberFormatter implements SimpleText.NumberFormatter {
    private final String decimal;
    private final String grouping;
    /**
     * Comparisons in which values that Tolerance.doubleEquals treats as equal count as equal. For
     * example, lt is true only when the values are not tolerance-equal and x is strictly less than
     * y.
     */
    private static final SimpleText.Criteria criteria = new SimpleText.Criteria() {
      /**
       * @see com.torneno.core.expr.fn.text.SimpleText.Criteria#eq(double, double)
       */
      public boolean eq(double x, double y) {
    	  return Tolerance.doubleEquals(x, y);
      }

      /**
       * @see com.torneno.core.expr.fn.text.SimpleText.Criteria#ne(double, double)
       */
      public boolean ne(double x, double y) {
        return !Tolerance.doubleEquals(x,y);
      }

      /**
       * @see com.torneno.core.expr.fn.text.SimpleText.Criteria#let(double, double)
       */
      public boolean let(double x, double y) {
        return Tolerance.doubleEquals(x,y) ||  (x < y);
      }

      /**
       * @see com.torneno.core.expr.fn.text.SimpleText.Criteria#lt(double, double)
       */
      public boolean lt(double x, double y) {
        return !Tolerance.doubleEquals(x,y) && (x < y);
      }

      /**
       * @see com.torneno.core.expr.fn.text.SimpleText.Criteria#get(double, double)
       */
      public boolean get(double x, double y) {
        return Tolerance.doubleEquals(x,y) ||  (x > y);
      }

      /**
       * @see com.torneno.core.expr.fn.text.SimpleText.Criteria#gt(double, double)
       */
      public boolean gt(double x, double y) {
        return !Tolerance.doubleEquals(x,y) && (x > y);
      }
    };

    public TextNumberFormatter(Session s) {
      // The decimal and grouping symbols are read once from the session locale when the formatter
      // is built.
      decimal = Localization.getDecimal(s.getLocale());
      grouping = Localization.getGrouping(s.getLocale());
    }

    @SuppressWarnings("boxing")
    public String format(String formatting, Double value) {
      // A DecimalFormat built from a pattern alone uses the JVM default locale's symbols; the
      // session's own symbols are exposed separately through getDecimal and getGrouping. Only the
      // absolute value is formatted, so the sign is dropped here.
      DecimalFormat decimalFormat = new DecimalFormat(formatting);
      return decimalFormat.format(Math.abs(value));
    }

    /**
     * @see com.torneno.core.expr.fn.text.SimpleText.NumberFormatter#getDecimal()
     */
    public String getDecimal() {
      return decimal;
    }

    /**
     * @see com.torneno.core.expr.fn.text.SimpleText.NumberFormatter#getGrouping()
     */
    public String getGrouping() {
      return grouping;
    }

    /**
     * @see com.torneno.core.expr.fn.text.SimpleText.NumberFormatter#getCriteria()
     */
    public SimpleText.Criteria getCriteria() {
      return criteria;
    }

    /**
     * @see com.torneno.core.expr.fn.text.SimpleText.NumberFormatter#toleranceFloor(double)
     */
    public int toleranceFloor(double x) {
      return Tolerance.floor(x);
    }

    /**
     * @see com.torneno.core.expr.fn.text.SimpleText.NumberFormatter#toleranceMod(double, double)
     */
    public double toleranceMod(double a, double b) {
      return Tolerance.mod(a, b);
    }
  }

  private static String doubleToText(String format, Double value, Session session) {
    // A new TextNumberFormatter is built on each call, so it always reflects the current session's
    // locale.
    return SimpleText.doubleToText(format, value, FORMATTER, new TextNumberFormatter(session));
  }
}
