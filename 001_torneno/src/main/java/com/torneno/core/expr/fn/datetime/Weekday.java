package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Returns the day of the week a date falls on as an integer.
 *
 *  <p>The <i>format</i> argument allows you to change the integer values computed
 *  by this function as follows:
 *
 * <ul>
 * <li><b>1</b> Sunday is 1 through Saturday is 7
 * <li><b>2</b> Monday is 1 through Sunday is 7
 * <li><b>3</b> Monday is 0 through Sunday is 6
 * </ul>
 */
public class Weekday extends PublicSignature {
  public static final String FN_NAME = "weekday";

  /**
   * Convert <tt>date</tt> so that Sunday is 1 through Saturday is 7
   */
  public static final int SUN_1_THRU_SAT_7 = 1;
  /**
   * Convert <tt>date</tt> so that Monday is 1 through Sunday is 7
   */
  public static final int MON_1_THRU_SUN_7 = 2;
  /**
   * Convert <tt>date</tt> so that Monday is 0 through Sunday is 6
   */
  public static final int MON_0_THRU_SUN_6 = 3;

  public static final int DEFAULT_FORMAT = 1;

  public Weekday() {
    super(Type.INTEGER,
          new Type[] { Type.DATE, Type.INTEGER });
    setDefaultParameters(null, Type.INTEGER.valueOf(DEFAULT_FORMAT));
  }

  
  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    Integer idate = (Integer)params[0].getValue();
    Integer format = (Integer)params[1].getValue();
    // Integer.MIN_VALUE is treated the same as a missing date, so either gives a null result.
    if (idate == null || idate == Integer.MIN_VALUE) {
      return Type.INTEGER.valueOf(null);
    }
    // A null or MIN_VALUE format gives Monday 0 through Sunday 6 numbering.
    if (format == null || format == Integer.MIN_VALUE) {
      format = MON_0_THRU_SUN_6;
    }
    return Type.INTEGER.valueOf(weekday(idate, format));
  }

  /**
   * Return the day of week of a day in a sequential date system
   *
   * @param idate is day number in a sequential date system
   * @param format is one of the format constants of this class
   * @return day of the week in the given format
   */
  public static Integer weekday(Integer idate, int format) {
    int dow = idate % 7; // assumption is that day 0 is a Monday
    // Java's % keeps the sign of the dividend, so -1 % 7 is -1; adding 7 makes it 6, a Sunday.
    if (dow < 0) {
      dow += 7; // positive remainder
    }

    // This shifts from Monday 0 numbering: Sunday 6 becomes 7, wraps to 0, then ends as 1. Monday
    // 0 ends as 2.
    if (format == SUN_1_THRU_SAT_7) {
      if (++dow == 7) {
        dow = 0;
      }

      dow++; // > 0
    } else if (format == MON_1_THRU_SUN_7) {
      dow++; // > 0
    }

    // Any other format value returns Monday 0 through Sunday 6 numbering.
    return dow;
  }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }

}
