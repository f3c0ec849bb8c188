/*
 * Implements the text function, which formats a value with an Excel-style pattern and returns a
 * string. op reads the pattern and calls format, which unwraps nested Variants to find the stored
 * type. Times and dates go to their own converters, and every other type is cast to a timestamp
 * with time zone. Each converter turns the Excel pattern into a date pattern with
 * ExcelDateFormatConverter, using the session locale, time zone, a daylight-saving flag and
 * feature toggles, and then formats through the environment's PortableDateTimeFormatter. Only the
 * timestamp path falls back to number formatting through SimpleText, which uses the color table
 * and TextNumberFormatter.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Localization;
import com.torneno.core.Structure;
import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.fn.datetime.ToGMT;
import com.torneno.core.expr.portable.PortableDateTimeFormatter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.DateTimeUtils;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.EvaluatorFeatureTogglesProvider;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.structure.StructureTypes;
import com.torneno.core.type.Cast;
import com.torneno.core.util.ExcelDateFormatConverter;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class Text extends PublicSignature {
  public static final String FN_NAME = "text";

  private static final long serialVersionUID = 1L;

  private static final TextColorFormatter FORMATTER = new TextColorFormatter();

  public Text() {
    super(Type.STRING, new Type[] { Type.VARIANT, Type.STRING });
  }

  @Override
  protected Value checkParameterType(Value value, int index, AppianScriptContext context) {
    // The signature holds two types: index 0 is VARIANT for the value and index 1 is STRING for
    // the pattern.
    Type sigType = getSignature()[index];
    if (value.getType().equals(Type.TIMESTAMP_WITH_TZ)) {
      return value; // Avoids the conversion Timestamp->GMT->Cast.Date->LocalTimestamp for now
    } else if (!sigType.equals(value.getType())) {
      return sigType.cast(value, context.getSession());
    }
    return value;
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String format = (String) params[1].getValue();
    // A null pattern gives a null string, not an empty one, and is returned before the session or
    // environment is read.
    if (format == null) {
      return Type.STRING.valueOf((String) null);
    }

    Session session = context.getSession();

    ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();

    return Type.STRING.valueOf(format(params[0], format, session, expressionEnvironment.getLocalization(), expressionEnvironment.getPortableDateTimeFormatter()));
  }

  /**
   * Formats a time, date or timestamp value using an Excel-style format pattern.
   */
  public static String format(Value value, String format, Session session, Localization localization,
      PortableDateTimeFormatter dateTimeFormatter) {
    try {
      Type type;
      Object o = value.getValue();
      // A Variant can wrap another Variant, so the loop goes down to the innermost one. The type
      // test below then uses that value's foundation type instead of VARIANT.
      if (o instanceof Variant) {
        Variant v = (Variant) o;
        Object var = v.getValue();
        while (var instanceof Variant) {
          v = (Variant) var;
          var = v.getValue();
        }
        type = v.getType().getFoundation();
      } else {
        type = value.getType();
      }

      // TIME goes to timeToText. DATE and DATE_WITH_TZ both go to dateToText as DATE integer
      // storage. Every other type, numbers and strings included, is cast to TIMESTAMP_WITH_TZ.
      if (Type.TIME.equals(type)) {
        Integer idate = Type.TIME.castStorage(value, session);
        return timeToText(format, idate, session, localization, dateTimeFormatter);
      } else if (Type.DATE.equals(type) || Type.DATE_WITH_TZ.equals(type)) {
        Integer idate = Type.DATE.castStorage(value, session);
        return dateToText(format, idate, session, localization, dateTimeFormatter);
      } else {
        TimestampWithTimezone v = Type.TIMESTAMP_WITH_TZ.castStorage(value, session);
        TimeZone tz = v.getTimeZone();
        double ts = v.getTimestamp();
        return timestampWithTimeZoneToText(format, ts, session, localization, dateTimeFormatter, tz);
      }
    } catch (InvalidTypeException e) {
      // A cast that throws InvalidTypeException is rethrown as a FunctionException that keeps the
      // cause.
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }

  /**
   * Keeps only the text before the first ';'. For example "hh:mm;@" becomes "hh:mm", and a pattern
   * with no ';' is returned as it is.
   */
  private static String getPositiveFormat(String format) {
    int i = format.indexOf(";");
    return (-1 == i) ? format : format.substring(0, i);
  }

  private static String timeToText(String format, Integer value, Session session, Localization localization,
      PortableDateTimeFormatter portableDateTimeFormatter) {
    // A null or Integer.MIN_VALUE storage value is treated as no time and formats as an empty
    // string.
    if (null == value || value.equals(Integer.MIN_VALUE)) {
      return "";
    }
    
    Time time = Cast.toJavaTime(value);

    Locale locale = localization.validateLocale(session);
    // The time and date paths cut the pattern at the first ';', but the timestamp path passes the
    // whole pattern to the converter.
    format = getPositiveFormat(format);
    TimeZone timeZone = session.getTimeZone();
    // Feature toggles come from the session's expression environment when the session is an
    // AppianScriptContext, and otherwise from the static EvaluationEnvironment provider. The same
    // lookup is repeated in all three converters.
    EvaluatorFeatureTogglesProvider featureTogglesProvider = session instanceof AppianScriptContext ? ((
        AppianScriptContext) session).getExpressionEnvironment().getEvaluatorFeatureTogglesProvider() : EvaluationEnvironment.getEvaluatorFeatureTogglesProvider() ;
    EvaluatorFeatureToggles featureToggles = featureTogglesProvider.getFeatureToggles();
    format = ExcelDateFormatConverter.excelPatternToDateFormatPattern(format, locale, timeZone, time,
        isTimestampOnDayLightSaving(time, timeZone), true, featureToggles);

    return portableDateTimeFormatter.formatLocalDateTime(format, locale, time);
  }

  private static String dateToText(String format, Integer value, Session session, Localization localization,
      PortableDateTimeFormatter portableDateTimeFormatter) {
    if (null == value || value.equals(Integer.MIN_VALUE)) {
      return "";
    }
    // A date that Cast.validateKTimeStamp rejects gives a readable message with the floored value
    // instead of throwing.
    if (!Cast.validateKTimeStamp(value)) {
      return "Date out of range (" + Tolerance.floor(value) + ")";
    }

    Date date = Cast.toJavaDate(value);

    Locale locale = localization.validateLocale(session);
    format = getPositiveFormat(format);
    TimeZone timezone = session.getTimeZone();
    EvaluatorFeatureTogglesProvider featureTogglesProvider = session instanceof AppianScriptContext ? ((
        AppianScriptContext) session).getExpressionEnvironment().getEvaluatorFeatureTogglesProvider() : EvaluationEnvironment.getEvaluatorFeatureTogglesProvider() ;
    EvaluatorFeatureToggles featureToggles = featureTogglesProvider.getFeatureToggles();
    format = ExcelDateFormatConverter.excelPatternToDateFormatPattern(format, locale, timezone, date,
        isTimestampOnDayLightSaving(date, timezone), true, featureToggles);

    return portableDateTimeFormatter.formatLocalDateTime(format, locale, date);
  }

  /**
   * Whether the timestamp falls within daylight saving time in the given time zone.
   *
   * @param ts
   *          The timestamp
   * @param tz
   *          The timezone
   * @return true if the time zone uses daylight saving time and the timestamp is in it
   */
  private static final boolean isTimestampOnDayLightSaving(Date ts, TimeZone tz) {
    // The result is false whenever the zone has no daylight saving, whatever the timestamp is.
    Calendar cal = newGregorianCalendar();
    cal.setTime(ts);
    return (tz.useDaylightTime() && tz.inDaylightTime(cal.getTime()));
  }

  private static String timestampWithTimeZoneToText(String format, Double value, Session session,
      Localization localization, PortableDateTimeFormatter dateTimeFormatter, TimeZone tz) {
    if (null == value || Double.isNaN(value)) {
      return "";
    }

    // ts is the stored value after ToGMT.add with the zone. The unadjusted value becomes tsGmt and
    // the adjusted one becomes tsLocal.
    Double ts = ToGMT.add(value, tz);

    Timestamp tsGmt = DateTimeUtils.toJavaUnroundedTimestamp(value);
    Timestamp tsLocal = DateTimeUtils.toJavaUnroundedTimestamp(ts);

    // Both timestamps are rounded to the nearest second before the daylight-saving check and
    // before formatting, so 12:00:00.600 prints as 12:00:01.
    tsGmt.setTime(round(tsGmt.getTime()));
    tsLocal.setTime(round(tsLocal.getTime()));

    Locale locale = localization.validateLocale(session);

    // Daylight saving is decided from tsGmt, while tsLocal is the value that gets formatted.
    boolean isTimestamp = isTimestampOnDayLightSaving(tsGmt, tz);

    final EvaluatorFeatureTogglesProvider featureTogglesProvider = session instanceof AppianScriptContext ? ((
        AppianScriptContext) session).getExpressionEnvironment().getEvaluatorFeatureTogglesProvider() : EvaluationEnvironment.getEvaluatorFeatureTogglesProvider();
    final EvaluatorFeatureToggles featureToggles = featureTogglesProvider.getFeatureToggles();
    // The number fallback formats the original value rather than ts. It runs before the range
    // check, so a numeric pattern still works for a value outside the date range.
    try {
      format = ExcelDateFormatConverter.excelPatternToDateFormatPattern(format, locale, tz, tsLocal,
          isTimestamp, false, featureToggles);
    } catch (NumberFormatException e) {
      // the pattern is not a date pattern, so format the value as a number
      return doubleToText(format, value, session, localization);
    }

    // Result
    if (!Cast.validateKTimeStamp(ts)) {
      // The range check uses the value adjusted for the zone, not the stored one.
      return "Date out of range (" + Tolerance.floor(ts) + ")";
    }
    return dateTimeFormatter.formatLocalTimestamp(format, locale, tsLocal);
  }

  // rounds milliseconds to the nearest second
  private static long round(long ts) {
    // Adds half a second, then floors to a multiple of 1000: 1499 gives 1000, 1500 gives 2000 and
    // -500 gives 0.
    return 1000 * Math.floorDiv(ts + 500, 1000);
  }

  /**
   * COLOR_NAMES and COLOR_VALUES are parallel arrays: entry i of one pairs with entry i of the
   * other, so both must keep the same length and order. For example "navy" is at index 13, and
   * COLOR_VALUES[13] is "#000080".
   */
  private static String[] COLOR_NAMES = { "black", "blue", "cyan", "green", "magenta", "red", "white", "yellow", "aqua", "fuschia", "gray",
    "lime", "maroon", "navy", "olive", "purple", "silver", "teal" };

  private static String[] COLOR_VALUES = { "#000000", "#0000FF", "#00FFFF", "#00FF00", "#FF00FF", "#FF0000", "#FFFFFF", "#FFFF00", "#00FFFF", "#FF00FF",
    "#808080", "#00FF00", "#800000", "#000080", "#808000", "#800080", "#c0c0c0", "#008080" };

  /**
   * The keys are the lowercase names from COLOR_NAMES, and TextColorFormatter lowercases each tag
   * before looking it up, so "Red" and "RED" both match "red".
   */
  static Map<String, String> COLORS = new HashMap<String, String>();
  static {
    for (int i = 0; i < COLOR_NAMES.length; ++i) {
      COLORS.put(COLOR_NAMES[i], COLOR_VALUES[i]);
    }
  }

  public static String[] getColorNames() {
    // Returns a copy, so a caller cannot change the table that COLORS was built from.
    return COLOR_NAMES.clone();
  }

  public static String[] getColorValues() {
    return COLOR_VALUES.clone();
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    // Reports that the result is either a string or a list of strings.
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  /**
   * The formatter appends opening text to sbLeft and closing text to sbRight. A known color name
   * or a #rrggbb tag becomes a font tag pair. Anything else is echoed back in brackets on the
   * left, with nothing on the right.
   */
  private static class TextColorFormatter implements SimpleText.ColorFormatter {
    @Override
    public void format(StringBuilder sbLeft, StringBuilder sbRight, String tag, String format) {
      String ltag = tag.toLowerCase();
      String color = COLORS.get(ltag);
      if (null != color) {
        sbLeft.append("<font color=\"").append(color).append("\">");
        sbRight.append("</font>");
      } else if (tag.length() == 7 && tag.charAt(0) == '#') {
        // #rrggbb hex color
        StringBuilder sb = new StringBuilder("#");
        // Each of the six characters is checked in lowercase, so uppercase hex passes, but the
        // original character is copied. For example "#FF00aa" gives color "#FF00aa", and "#GG0000"
        // gives "[#GG0000]".
        for (int i = 1; i < tag.length(); ++i) {
          char ch = ltag.charAt(i);
          if ((ch >= 'a' && ch <= 'f') || (ch >= '0' && ch <= '9')) {
            sb.append(tag.charAt(i));
          } else {
            sbLeft.append('[').append(tag).append(']');
            return;
          }
        }
        sbLeft.append("<font color=\"").append(sb.toString()).append("\">");
        sbRight.append("</font>");
      } else {
        // given a sort of generic tag give it back
        sbLeft.append('[').append(tag).append(']');
      }
    }
  }

  /**
   * Gives SimpleText the locale's decimal and grouping separators, DecimalFormat output and
   * comparisons that allow for tolerance.
   */
  private static class TextNumberFormatter implements SimpleText.NumberFormatter {

    private final String decimal;
    private final String grouping;

    /**
     * Values that Tolerance.doubleEquals calls equal count as equal in every comparison: lt and gt
     * exclude them, while let and get include them.
     */
    private static final SimpleText.Criteria criteria = new SimpleText.Criteria() {
      @Override
      public boolean eq(double x, double y) {
        return Tolerance.doubleEquals(x, y);
      }

      @Override
      public boolean ne(double x, double y) {
        return !Tolerance.doubleEquals(x, y);
      }

      @Override
      public boolean let(double x, double y) {
        return Tolerance.doubleEquals(x, y) || x < y;
      }

      @Override
      public boolean lt(double x, double y) {
        return !Tolerance.doubleEquals(x, y) && x < y;
      }

      @Override
      public boolean get(double x, double y) {
        return Tolerance.doubleEquals(x, y) || x > y;
      }

      @Override
      public boolean gt(double x, double y) {
        return !Tolerance.doubleEquals(x, y) && x > y;
      }
    };

    public TextNumberFormatter(Session s, Localization localization) {
      // The separators are read once from the session locale when the formatter is built, and one
      // formatter is built for each doubleToText call.
      decimal = localization.getDecimal(s.getLocale());
      grouping = localization.getGrouping(s.getLocale());
    }

    @Override
    public String format(String formatting, Double value) {

      // A new DecimalFormat is built from the section's pattern on every call, and the output
      // never carries a sign.
      DecimalFormat decimalFormat = new DecimalFormat(formatting);

      // We use the absolute value: eg, [(-0.001)NZ(0.00)]
      return decimalFormat.format(Math.abs(value));
    }

    @Override
    public String getDecimal() {
      return this.decimal;
    }

    @Override
    public String getGrouping() {
      return this.grouping;
    }

    @Override
    public SimpleText.Criteria getCriteria() {
      return criteria;
    }

    @Override
    public int toleranceFloor(double x) {
      return Tolerance.floor(x);
    }

    @Override
    public double toleranceMod(double a, double b) {
      return Tolerance.mod(a, b);
    }

  }

  private static String doubleToText(String format, Double value, Session session, Localization localization) {
    // A fresh TextNumberFormatter is built for each call, so the separators always match the
    // current session's locale.
    return SimpleText.doubleToText(format, value, Text.FORMATTER, new TextNumberFormatter(session, localization));
  }

  @Override public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
