package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Set;

public class YearFraction extends PublicSignature {
  public final static String FN_NAME = "yearfrac";

  /**
   * These values are the accepted basis arguments. Any other value is computed as NASD.
   */
  public static final int NASD = 0;
  public static final int ACTUAL_ACTUAL = 1;
  public static final int ACTUAL_360 = 2;
  public static final int ACTUAL_365 = 3;
  public static final int EUROPEAN_30_360 = 4;
  public static final int DEFAULT = NASD;

  public YearFraction() {
    super(Type.DOUBLE, new Type[] { Type.DATE, Type.DATE, Type.INTEGER });
    setDefaultParameters(null, null, Type.INTEGER.valueOf(DEFAULT));
  }
  

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    Integer start = (Integer)params[0].getValue();
    Integer end = (Integer)params[1].getValue();
    Integer basis = (Integer)params[2].getValue();

    // A null start or end gives a null double. A null basis uses NASD.
    return (start == null || end == null) ? Type.DOUBLE.valueOf(null) : Type.DOUBLE.valueOf(yearFraction(start, end, (basis == null) ? DEFAULT : basis));
  }
  
  /**
   * Computes the Year Fraction between a start date and an end date, based
   * on the specified <tt>basis</tt>.
   * <tt>basis</tt> can be one of the following types:
   * <table>
   * <tr><td>0</td><td>NASD (default)</td></tr>
   * <tr><td>1</td><td>Actual/Actual</td></tr>
   * <tr><td>2</td><td>Actual/360</td></tr>
   * <tr><td>3</td><td>Actual/365</td></tr>
   * <tr><td>4</td><td>European 30/360</td></tr>
   * </table>
   * 
   * @param start is the start date
   * @param end is the end date
   * 
   * @param basis is the day count basis
   * @return the fraction of a year between start and end
   */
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
      // Fall to Default: Basis: 0 is NASD, treat unknown as NASD
    default:
      return yearfrac0(start, end);
    }
  }
  
  /**
   * Computes the Year Fraction based on 30/360 or NASD.
   * 
   * @param start is the start date
   * @param end is the end date
   * @return the fraction of a year between start and end
   */
  public static double yearfrac0(int start, int end) {
    // The day count is divided by 360, so a count of 90 gives 0.25.
    return Days360.days360(start, end, 0).intValue()/360d;
  }

  /**
   * Computes Year Fraction based on Actual/Actual
   * 
   * @param start is the start date
   * @param end is the end date
   * @return the fraction of a year between start and end
   */
  public static double yearfrac1(int start, int end) {
    Calendar startCal = newGregorianCalendar();
    startCal.setTime(Cast.toJavaDate(start));

    Calendar endCal = newGregorianCalendar();
    endCal.setTime(Cast.toJavaDate(end));

    int ys = startCal.get(Calendar.YEAR);
    int ye = endCal.get(Calendar.YEAR);

    // number of years between start and end, inclusive
    int years = 1 + Math.abs(ye-ys); 
    // The divisor is the mean year length over the calendar years spanned. One common and one leap
    // year give 731 days over 2, or 365.5.
    int sd = DateConstructor.date(Math.min(ys, ye), 1, 1);
    int ed = DateConstructor.date(Math.max(ys, ye)+1, 1, 1);

    double d = ((double)(ed - sd))/years;

    return (end - start)/d;
  }

  /**
   * Computes Year Fraction based on Actual/360
   * @param start is the start date
   * @param end is the end date
   * @return the fraction of a year between start and end
   */
  public static double yearfrac2(int start, int end) {
    // The sign follows end minus start, and 90 days gives 0.25.
    return (end - start)/360d;
  }

  /**
   * Computes Year Fraction based on Actual/365
   * @param start is the start date
   * @param end is the end date
   * @return the fraction of a year between start and end
   */
  public static double yearfrac3(int start, int end) {
    // The sign follows end minus start, and 73 days gives 0.2.
    return (end - start)/365d;
  }

  /**
   * Computes Year Fraction based on European 30/360
   * 
   * @param start is the start date
   * @param end is the end date
   * @return the fraction of a year between start and end
   */
  public static double yearfrac4(int start, int end) {
    // This uses the same division as NASD, but with the European day count, so a count of 180
    // gives 0.5.
    return Days360.days360(start, end, 1).intValue()/360d;
  }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }

}
