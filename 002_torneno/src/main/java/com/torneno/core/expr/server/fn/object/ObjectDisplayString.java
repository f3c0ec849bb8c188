/*
 * Turns a value into a display string, with an optional format keyword that picks an ICU
 * DateFormat style. eval maps the format text to a style code, defaulting to SHORT, and then calls
 * format. format recurses over list elements and unwraps variants. It then dispatches on type:
 * strings pass through, timestamps show a time or a date depending on whether they fall on today's
 * date in the context time zone, dates and times use the chosen style, and users and groups are
 * resolved through their services. Any other type throws.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.datetime.ToLocal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.util.TimeZoneUtils;
import com.ibm.icu.text.DateFormat;

import java.sql.Date;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ObjectDisplayString extends Function implements Constants {
  private static final long serialVersionUID = 1L;
  
  /**
   * Argument positions follow this order: value[0] is "value" and value[1] is "format".
   */
  private static final String[] KEYWORDS = new String[] { "value", "format" };
  /**
   * Keys are lowercase, and eval lowercases the input, so format names match regardless of case.
   */
  private static final Map<String, Integer> FORMAT_CODES = new HashMap<>();

  static {
    FORMAT_CODES.put("none", DateFormat.NONE);
    FORMAT_CODES.put("long", DateFormat.LONG);
    FORMAT_CODES.put("medium", DateFormat.MEDIUM);
    FORMAT_CODES.put("short", DateFormat.SHORT);
    FORMAT_CODES.put("default", DateFormat.DEFAULT);
    FORMAT_CODES.put("full", DateFormat.FULL);
    FORMAT_CODES.put("relative", DateFormat.RELATIVE);
    FORMAT_CODES.put("relative_full", DateFormat.RELATIVE_FULL);
    FORMAT_CODES.put("relative_long", DateFormat.RELATIVE_LONG);
    FORMAT_CODES.put("relative_medium", DateFormat.RELATIVE_MEDIUM);
    FORMAT_CODES.put("relative_short", DateFormat.RELATIVE_SHORT);
    FORMAT_CODES.put("relative_default", DateFormat.RELATIVE_DEFAULT);
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2);

    // find parameters
    Value v = value[0];

    // format
    String format = value.length > 1 ? value[1].toString(context) : null;
    // Used whenever format is omitted. It is also used for "none", because the lookup is skipped
    // and DateFormat.NONE is never applied.
    int formatCode = DateFormat.SHORT;
    if (format != null) {
      format = format.toLowerCase();
      if (!format.equals("none")) {
        Integer formatCodeInteger = FORMAT_CODES.get(format);
        // An unrecognised format such as "tiny" throws instead of falling back to the default.
        if (formatCodeInteger == null) {
          throw new AppianObjectRuntimeException("Invalid format: " + format);
        } else {
          formatCode = formatCodeInteger;
        }
      }
    }

    return format(v, formatCode, context);
  }

  private static Value format(Value v, int formatCode, AppianScriptContext context) {
    Type type = v.getType();
    // Only lists backed by Object[] are handled here. Each element is formatted with the scalar
    // type and the results are condensed. Other list values fall through to the scalar checks
    // below.
    if (type.isListType()) {
      Object o = v.getValue();
      if (o instanceof Object[]) {
        Type scalarType = type.typeOf();
        Object[] array = (Object[]) o;
        int length = array.length;
        Value[] r = new Value[length];
        for (int i = 0; i < length; i++) {
          r[i] = format(scalarType.valueOf(array[i]), formatCode, context);
        }
        return Value.condenseList(r, context);
      }
    }

    // unwrap variants
    while (v.getValue() instanceof Variant) {
      Variant variant = (Variant) v.getValue();
      v = (Value) variant;
      type = v.getType();
    }

    // display string
    if (v.isNull()) {
      // Null values render as the literal text "null", not an empty string.
      return Type.STRING.valueOf("null");
    } else if (Type.STRING.equals(type) || Type.CHARSTRING.equals(type)) {
      String string = (String) v.getValue();
      // A string type holding null renders as an empty string.
      if (string == null) {
        string = "";
      }
      return Type.STRING.valueOf(string);
    } else if (Type.TIMESTAMP.equals(type) || Type.TIMESTAMP_WITH_TZ.equals(type)) {
      Locale locale = context.getLocale();
      TimeZone tz = context.getTimeZone();

      // currentTimestamp = current time shifted to the context's time zone
      Calendar currentTimestamp = new GregorianCalendar(TimeZoneUtils.GMT, locale);
      // Converts the current instant to KTimestamp form and shifts it by the context time zone.
      // The GMT calendar then reads the local wall-clock fields.
      Double currentRaw = Cast.toKTimestamp(currentTimestamp.getTimeInMillis());
      double current = ToLocal.add(currentRaw.doubleValue(), tz);
      currentTimestamp.setTimeInMillis(Cast.toJavaTimestamp(current));

      // need to adjust from UTC (GMT) to local
      Double tsRaw = Type.TIMESTAMP.castStorage(v, context);
      // Applies the same local shift to the value, so that both calendars compare local year and
      // day.
      double ts = ToLocal.add(tsRaw.doubleValue(), tz);
      long timestamp = Cast.toJavaTimestamp(ts);
      Calendar displayTimestamp = new GregorianCalendar(TimeZoneUtils.GMT, locale);
      displayTimestamp.setTimeInMillis(timestamp);

      // Same local year and day shows only the time; anything else shows only the date. For
      // example, a timestamp from earlier today shows its time, and one from yesterday shows its
      // date. The same day of the year in a different year also shows the date.
      if (currentTimestamp.get(Calendar.YEAR) == displayTimestamp.get(Calendar.YEAR)) {
        int currentDay = currentTimestamp.get(Calendar.DAY_OF_YEAR);
        int displayDay = displayTimestamp.get(Calendar.DAY_OF_YEAR);
        if (currentDay == displayDay) {
          // if day of year matches, assume in same day
          return Type.STRING.valueOf(formatGmt(DateFormat.getTimeInstance(formatCode, locale), new Time(timestamp)));
        } else {
          // if day of year does not match, assume timestamp was different day
          return Type.STRING.valueOf(formatGmt(DateFormat.getDateInstance(formatCode, locale), new Date(timestamp)));
        }
      } else {
        // different year: show the date
        return Type.STRING.valueOf(formatGmt(DateFormat.getDateInstance(formatCode, locale), new Date(timestamp)));
      }

    } else if (Type.DATE.equals(type) || Type.DATE_WITH_TZ.equals(type)) {
      // Dates and times use the JVM default locale and time zone rather than the context locale,
      // and they bypass formatGmt.
      Integer idate = Type.DATE.castStorage(v, context);
      java.sql.Date date = Cast.toJavaDate(idate);
      return Type.STRING.valueOf(DateFormat.getDateInstance(formatCode).format(date));
    } else if (Type.TIME.equals(type)) {
      Integer itime = Type.TIME.castStorage(v, context);
      java.sql.Time time = Cast.toJavaTime(itime);
      return Type.STRING.valueOf(DateFormat.getTimeInstance(formatCode).format(time));
    } else if (Type.USERNAME.equals(type)) {
      try {
        // An empty or null display name falls back to the username. Any exception, including a
        // missing user, yields the placeholder text.
        UserService userService = ServiceLocator.getUserService(context.getServiceContext());
        User user = userService.getUser((String) v.getValue());
        String displayName = user.getDisplayName();
        if (displayName == null || displayName.length() == 0) {
          displayName = user.getUsername();
        }
        return Type.STRING.valueOf(displayName);
      } catch (Exception e) {
        return Type.STRING.valueOf("[cannot display user]");
      }
    } else if (Type.GROUP.equals(type)) {
      // The service lookup is outside the try block, so its failures propagate. A non-Integer
      // value, a missing group or a service error inside the block yields the placeholder instead.
      GroupService groupService = ServiceLocator.getGroupService(context.getServiceContext());
      try {
        Integer groupIdInteger = (Integer) v.getValue();
        Long groupId = groupIdInteger.longValue();
        Group group = groupService.getGroup(groupId);
        return Type.STRING.valueOf(group.getGroupName());
      } catch (Exception e) {
        return Type.STRING.valueOf("[cannot display group]");
      }
    } else {
      // Types other than those handled above, such as numbers or booleans, throw.
      throw new AppianObjectRuntimeException("Invalid type for objectDisplayString: " + type);
    }
  }

  private static String formatGmt(DateFormat df, java.util.Date d) {
    // The millis were already shifted to local wall time, so formatting in GMT prints them
    // unchanged. Formatting in the local zone would apply the offset a second time.
    df.setTimeZone(com.ibm.icu.util.TimeZone.getTimeZone(TimeZoneUtils.GMT.getID()));
    return df.format(d);
  }
}
