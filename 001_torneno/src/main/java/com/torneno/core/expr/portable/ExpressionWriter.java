/*
 * Base for converters that turn typed values into expression text. Subclasses implement the
 * eight-argument convert, and the seven-argument overload forwards to it with no forced cast type.
 * The static helpers build the pieces of that text: fn!date and fn!datetime calls from calendars
 * read in GMT, fn!cast and fn!null wrappers, an fn!internalize call around externalized data, and
 * the quoted type reference the wrappers embed. When bit 8 of the int mask is set, the wrappers
 * return the bare value instead.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.serialization.Externalize;
import com.torneno.core.type.Cast;
import com.torneno.core.type.PortableDatatype;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public abstract class ExpressionWriter {
  public static final int MIN_SIMPLE_YEAR = 1600;
  public static final int MAX_SIMPLE_YEAR = 2400;

  protected static final int MAX_BUILTIN_TYPE = 500;
  protected static final String APPIAN_NAMESPACE = "http://www.appian.com/ae/types/2009";

  public abstract String convert(
      Type type,
      Object value,
      Value expressionValue,
      int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters,
      AppianScriptContext appianScriptContext,
      Type forcedCastType);

  public String convert(
      Type type,
      Object value,
      Value expressionValue,
      int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters,
      AppianScriptContext appianScriptContext) {
    return convert(
        type,
        value,
        expressionValue,
        simplifyMask,
        typeToWrapperRuleMap,
        customConverters,
        appianScriptContext,
        null);
  }

  /**
   * When value is a ContextReference, the dereferenced value is externalized, so the emitted text
   * carries the referenced data rather than the reference.
   */
  protected static String internalize(Value expressionValue, Object value) {
    String hexdata =
        Externalize.externalize(
            value instanceof ContextReference ? expressionValue.dereference() : expressionValue);
    return "fn!internalize(\"" + hexdata + "\")";
  }

  protected static Calendar getGmtCalendarFromDateValue(Integer dateValue) {
    Date date = Cast.toJavaDate(dateValue);
    Calendar cal = getDefaultGmtCalendar();
    cal.setTime(date);
    return cal;
  }

  protected static Calendar getGmtCalendarFromMillis(long millis) {
    Calendar cal = getDefaultGmtCalendar();
    cal.setTimeInMillis(millis);
    return cal;
  }

  protected static String dateToExpression(Calendar date) {
    int year = date.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based, so January reads as 0 and is written as 1.
    int month = date.get(Calendar.MONTH) + 1;
    int dayOfMonth = date.get(Calendar.DATE);
    return "fn!date(" + year + ", " + month + ", " + dayOfMonth + ")";
  }

  protected static String timestampToExpression(Calendar date, double tsValue) {
    int year = date.get(Calendar.YEAR);
    // Years outside 1600 to 2400 inclusive are not written field by field. The raw timestamp
    // number is emitted inside a cast to TIMESTAMP, and passing mask 0 with no forced type keeps
    // that cast from being dropped.
    if (year < MIN_SIMPLE_YEAR || year > MAX_SIMPLE_YEAR) {
      return displayCastExpression(Type.TIMESTAMP, String.valueOf(tsValue), 0, null);
    }
    int month = date.get(Calendar.MONTH) + 1;
    int dayOfMonth = date.get(Calendar.DATE);
    int hourOfDay = date.get(Calendar.HOUR_OF_DAY);
    int minute = date.get(Calendar.MINUTE);
    int second = date.get(Calendar.SECOND);
    int ms = date.get(Calendar.MILLISECOND);
    return "fn!datetime("
        + year
        + ", "
        + month
        + ", "
        + dayOfMonth
        + ", "
        + hourOfDay
        + ", "
        + minute
        + ", "
        + second
        + ", "
        + ms
        + ")";
  }

  protected static String displayCastExpression(
      Type type, String value, int mask, Type forcedCastType) {
    // The cast is dropped when bit 8 of the mask is set, or when the value's type equals the
    // forced cast type and bit 0x4000 (16384) is also set. An empty wrapper-rule map is passed, so
    // the type name is always built from the datatype.
    if (shouldPrettify(mask)
        || (type.equals(forcedCastType) && (mask & 0x4000) == 16384)) {
      return value;
    } else {
      return "fn!cast(" + getTypeNameAndNamespace(type, Collections.emptyMap()) + ", " + value + ")";
    }
  }

  protected static String nullCastExpression(Type type, String value, int mask) {
    if (shouldPrettify(mask)) {
      return value;
    } else {
      return "fn!null(" + getTypeNameAndNamespace(type, Collections.emptyMap()) + ")";
    }
  }

  protected static String nullNonDeprecatedCastExpression(Type type, String value, int mask) {
    if (shouldPrettify(mask)) {
      return value;
    } else {
      // Same as nullCastExpression, but adds a second argument, true, to fn!null.
      return "fn!null(" + getTypeNameAndNamespace(type, Collections.emptyMap()) + ", " + "true)";
    }
  }

  protected static String getTypeNameAndNamespace(
      Type type, Map<Type, String> typeToWrapperRuleMap) {
    // A wrapper rule registered for the type takes precedence over the datatype's own name and is
    // returned unchanged.
    if (typeToWrapperRuleMap != null) {
      String wrapperRule = typeToWrapperRuleMap.get(type);
      if (wrapperRule != null) {
        return wrapperRule;
      }
    }

    PortableDatatype datatype = type.getDatatype();
    // A datatype with a null or empty local name is referenced by its numeric id; for example,
    // type id 42 gives 'type!{42}'.
    if (isAnonymousType(datatype)) {
      return "'type!{" + Long.toString(type.getTypeId()) + "}'";
    }

    // Otherwise a present namespace is braced before the local name: namespace ns with name Foo
    // gives 'type!{ns}Foo', and no namespace gives 'type!Foo'.
    String ns = datatype.getNamespace();
    if (ns == null || "".equals(ns)) {
      ns = "";
    } else {
      ns = "{" + ns + "}";
    }
    String nwns = datatype.getNameWithinNamespace();
    if (nwns == null) {
      nwns = "";
    }
    String name = ns + nwns;
    if (!"".equals(name)) {
      name = "'type!" + name + "'";
    }
    return name;
  }

  private static Calendar getDefaultGmtCalendar() {
    Calendar cal = Calendar.getInstance();
    // Fields are read in GMT whatever the JVM default zone is, so the same instant always yields
    // the same year, month and day.
    cal.setTimeZone(ConvertToAppianExpression.GMT);
    return cal;
  }

  private static boolean shouldPrettify(int mask) {
    return (mask & 8) != 0;
  }

  private static boolean isAnonymousType(PortableDatatype datatype) {
    String nameWithinNamespace = datatype.getNameWithinNamespace();
    return (nameWithinNamespace == null || nameWithinNamespace.length() == 0);
  }
}
