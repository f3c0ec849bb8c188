package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Set;

public class WorkDay extends PublicSignature {
  public static final String FN_NAME = "workday";

  public WorkDay() {
    super(Type.DATE,
          new Type[] { Type.DATE, Type.INTEGER, Type.LIST_OF_DATE },
          new boolean[] { false, false, true });
    setDefaultParameters(null, null, Type.LIST_OF_DATE.valueOf(null));
  }

  
  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    // A null advance gives a null date, even when a start date is given.
    if (params[1].isNull()) {
      return Type.DATE.valueOf(null);
    }

    Integer idate;
    Integer days = (Integer)params[1].getValue();

    if (params[0].isNull()) {
      idate = Integer.MIN_VALUE; // a null start date is passed on as the null integer
    } else {
      idate = (Integer)params[0].getValue();
    }

    Integer[] holidays = (Integer[])params[2].getValue();

    // A missing holiday list is treated as an empty one, so only weekends are skipped.
    holidays = (holidays == null) ? new Integer[0] : holidays;
    return Type.DATE.valueOf(workday(idate, days, holidays));
  }

  /**
   * Evaluate the net workday after adding advance workdays to the given date 
   * 
   * @param idate is day number in a sequential date system
   * @param advance number of workdays to advance, where a weekend or holiday date is not considered a workday
   * @param holidays are the holidays to ignore
   * 
   * @return the resulting workday date
   */
  public static Integer workday(int idate, int advance, Integer[] holidays) {
    // MIN_VALUE is the null integer, so it yields a null date.
    if (advance == Integer.MIN_VALUE) {
      return null;
    }

    // This cap bounds the loops below, which step one day at a time.
    if (Math.abs(advance) > 1000000) {
      throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits.");
    }

    // adjust advance when starting on a non-workday
    if (!isworkday(idate, holidays)) {
      // Starting on Saturday with advance 1, advance drops to 0. The roll forward then stops on
      // Monday, which is returned. A negative advance is kept: stepping back from Saturday with -1
      // stops on Friday.
      if (advance > 0) {
        advance--;
      }
    }

    // One counter covers both the roll forward and the stepping loop, so together they run at most
    // 1,000,000 iterations.
    int limit = 0;
    if (advance >= 0) {
      // Only a non-negative advance rolls forward to the first workday. A negative advance steps
      // back from the original date.
      while (!isworkday(idate, holidays)) {
        idate++;
        if (++limit > 1000000) {
          throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits.");
        }
      }
    }

    if (advance == 0) {
      return idate;
    }
    else if (advance > 0) {
      while (advance > 0) {
        idate++;
        if (isworkday(idate, holidays)) {
          advance--;
        }
        if (++limit > 1000000) {
          throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits.");
        }
      }
    } else {
      while (advance < 0) {
        idate--;
        if (isworkday(idate, holidays)) {
          advance++;
        }
        if (++limit > 1000000) {
          throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits.");
        }
      }
    }
    return idate;
  }

  /**
   * This overload converts the calendar's time with Cast.toKDate and applies the same holiday and
   * weekend rules.
   */
  static boolean isworkday(Calendar cal, Integer[] holidays) {
    return isworkday(Cast.toKDate(cal.getTime()), holidays);
  }

  /**
   * Returns true if idate is neither a holiday nor a weekend day
   * 
   * @param idate
   *          is day number in a sequential date system
   * @param holidays
   *          are the holidays to ignore
   * @return true if <tt>date</tt> is a workday
   */
  public static boolean isworkday(int idate, Integer[] holidays) {
    // Null holiday entries are skipped. A matching holiday returns false before the null date and
    // weekend checks.
    for (Integer holiday : holidays) {
      if (holiday != null && idate == holiday) {
        return false; // holiday
      }
    }

    // a null date counts as a workday
    if (idate == Constants.INTEGER_NULL_OBJECT) {
      return true;
    }

    int dow = Weekday.weekday(idate, Weekday.MON_0_THRU_SUN_6);
    return (dow < 5); // Monday 0 - Friday 4; Sat 5 and Sunday 6 excluded
  }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }

}
