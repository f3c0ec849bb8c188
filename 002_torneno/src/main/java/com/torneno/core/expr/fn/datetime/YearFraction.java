/*
 * Computes the fraction of a year between two date values under one of five day-count bases,
 * chosen by an integer code. op unwraps the three parameters and yearFraction dispatches on the
 * basis to one yearfracN helper per basis. Two helpers defer to Days360, two divide the raw day
 * difference by a fixed year length, and one averages real calendar-year lengths.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;

public class YearFraction extends Signature {
  public static final int NASD = 0;
  public static final int ACTUAL_ACTUAL = 1;
  public static final int ACTUAL_360 = 2;
  public static final int ACTUAL_365 = 3;
  public static final int EUROPEAN_30_360 = 4;
  public static final int DEFAULT = 0;

  public YearFraction() {
    super(Type.DOUBLE, new Type[] { Type.DATE, Type.DATE, Type.INTEGER });
    // An omitted third argument defaults to basis 0, which is NASD.
    setDefaultParameters(null, null, Type.INTEGER.valueOf(DEFAULT));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    Integer start = (Integer) params[0].getValue();
    Integer end = (Integer) params[1].getValue();
    Integer basis = (Integer) params[2].getValue();

    // A missing date yields a null double rather than an error, while a null basis falls back to
    // DEFAULT.
    if (start == null || end == null) {
      return Type.DOUBLE.valueOf(null);
    }

    if (basis == null)
      basis = DEFAULT;

    return Type.DOUBLE.valueOf(yearFraction(start.intValue(), end.intValue(), basis.intValue()));
  }

  public static Double yearFraction(int start, int end, int basis) {
    switch (basis) {
      case ACTUAL_ACTUAL:
        return yearfrac1(start, end);
      case ACTUAL_360:
        return yearfrac2(start, end);
      case ACTUAL_365:
        return yearfrac3(start, end);
      case EUROPEAN_30_360:
        return yearfrac4(start, end);
      case NASD:
      // Codes outside 0 to 4, such as 7 or -1, fall through to NASD rather than failing.
      default:
        return yearfrac0(start, end);
    }
  }

  public static double yearfrac0(int start, int end) {
    return Days360.days360(start, end, NASD).intValue() / 360.0;
  }

  public static double yearfrac1(int start, int end) {
    Calendar ds = newGregorianCalendar();
    ds.setTime(Cast.toJavaDate(start));

    Calendar de = newGregorianCalendar();
    de.setTime(Cast.toJavaDate(end));

    int ys = ds.get(Calendar.YEAR);
    int ye = de.get(Calendar.YEAR);

    // average year length over every calendar year the range touches
    int years = 1 + Math.abs(ye - ys);
    // Calendar.JANUARY is 0, so this passes month 1: the divisor spans 1 Jan of the earlier year to
    // 1 Jan after the later year.
    int sd = DateConstructor.date(Math.min(ys, ye), Calendar.JANUARY + 1, 1);
    int ed = DateConstructor.date(Math.max(ys, ye) + 1, Calendar.JANUARY + 1, 1);
    // Example: start in 2020 and end in 2021 gives years = 2 and a span of 366 + 365 = 731 days,
    // so d = 365.5, and a 100-day range then yields about 0.2736.
    double d = (double) (ed - sd) / years;
    // No absolute value is taken, so an end before start gives a negative fraction.
    return (end - start) / d;
  }

  public static double yearfrac2(int start, int end) {
    return (end - start) / 360.0;
  }

  public static double yearfrac3(int start, int end) {
    return (end - start) / 365.0;
  }

  public static double yearfrac4(int start, int end) {
    // Passes 1 to Days360 as its third argument instead of NASD (0).
    return Days360.days360(start, end, 1).intValue() / 360.0;
  }

}
