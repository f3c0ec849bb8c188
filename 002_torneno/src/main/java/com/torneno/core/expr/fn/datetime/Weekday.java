package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Weekday
    extends Signature {

  public static final int SUN_1_THRU_SAT_7 = 1;
  public static final int MON_1_THRU_SUN_7 = 2;
  public static final int MON_0_THRU_SUN_6 = 3;
  public static final int DEFAULT_FORMAT = SUN_1_THRU_SAT_7;

  public Weekday() {
    super(Type.INTEGER, Type.DATE, Type.INTEGER);
    setDefaultParameters(null, Type.INTEGER.valueOf(DEFAULT_FORMAT));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {

    Integer idate = (Integer) params[0].getValue();
    Integer format = (Integer) params[1].getValue();

    if (idate == null) { return Type.INTEGER.valueOf(null); }

    if (format == null) {
      format = Integer.valueOf(MON_0_THRU_SUN_6);
    }

    // Integer.MIN_VALUE stands for a null date and gives a null weekday.
    final int intdate = idate.intValue();
    if (intdate == Integer.MIN_VALUE) { return Type.INTEGER.valueOf(null); }

    final int intformat = format.intValue();
    if (intformat == Integer.MIN_VALUE) {
      format = Integer.valueOf(MON_0_THRU_SUN_6);
    }

    return Type.INTEGER.valueOf(weekday(idate, format.intValue()));
  }

  /**
   * Integer date 0 is a Monday. For example, -1 gives -1 % 7 = -1, which becomes 6, a Sunday.
   */
  public static Integer weekday(Integer idate, int format) {

    // original:
    // Monday 0-6
    // Saturday 5
    // Sunday 6

    int dow = idate.intValue() % 7;
    if (dow < 0) {
      dow += 7;
    }

    // at this point dates: monday: 0, tuesday: 1, ..., sunday: 6

    switch (format) {
    // For example, Monday goes 0 → 1 → 2, and Sunday goes 6 → 7 → 0 → 1.
    case SUN_1_THRU_SAT_7: // a monday is 2 ... a sunday is 1, saturday 7
      if (++dow == 7) {
        dow = 0; // make sunday 0
      }
      dow++; // make sunday 1 ... make saturday 7
      return Integer.valueOf(dow);
    case MON_1_THRU_SUN_7: // a monday is 1 ... a sunday is 7
      dow++;
      return Integer.valueOf(dow);
    case MON_0_THRU_SUN_6: // do nothing ... so dates are monday: 0, tuesday: 1, ..., sunday: 6
    default:
      return Integer.valueOf(dow);
    }
  }

}
