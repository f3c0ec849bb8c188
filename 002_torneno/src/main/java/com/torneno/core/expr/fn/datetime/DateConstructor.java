package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Tolerance;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Given a year, month, and day, returns a date. Ex: DATE(2005, 3, 10) => 03 / 10 / 2005
 * 
 */
public class DateConstructor extends Signature implements Constants {

    /**
     * Two 12-month runs, common year then leap year; index (month-1 + 12*leap) % 24 picks the run,
     * e.g. February in a leap year is index 13, giving 29.
     */
    private static final int[] DAYS_IN_MONTH_CYCLE = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    public DateConstructor() {
        super(Type.DATE, new Type[] { Type.INTEGER, Type.INTEGER, Type.INTEGER });
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        Integer date = null;
        Integer year = (Integer) params[0].getValue();
        Integer month = (Integer) params[1].getValue();
        Integer day = (Integer) params[2].getValue();
        // If any argument is null, the result is a null DATE.
        if (year != null && month != null && day != null) {
            date = date(year, month, day);
        } else {
            date = null;
        }
        return Type.DATE.valueOf(date);
    }

    /**
     * TWO_DIGIT_YEAR_CUTOVER is the two digit year that
     * is dynamically calculated based on current system
     * date. Specifically, it is calculated by taking
     * the current year and subtracting 80 years from it.
     */
    public static int TWO_DIGIT_YEAR_CUTOVER = 29;
    public static final int EARLY_YEAR = 1900;
    public static final int LATER_YEAR = 2000;

    static {
        initTwoDigitYearCutover();
    }

    // recomputes TWO_DIGIT_YEAR_CUTOVER from the current system year
    static void initTwoDigitYearCutover() {
        // The cutover is (current year - 80) mod 100, e.g. a current year ending in 09 gives 29.
        Date date = new Date(System.currentTimeMillis());
        int currentYear = date.getYear() + 1900;
        int eightyYearsAgo = currentYear - 80;
        int cutover = eightyYearsAgo % 100;
        // Java's % keeps the dividend's sign, so this keeps the cutover within 0 to 99.
        if (cutover < 0) {
            cutover += 100;
        }
        TWO_DIGIT_YEAR_CUTOVER = cutover;
    }
    
    /**
     * Given a year value in the range [-100, 99], adjusts to the appropriate 4 digit year.
     */
    public static Integer adjust_jd_year(Integer year) {

        // Years from -100 to 49 get 2000 added (-100 becomes 1900, 49 becomes 2049), and 50 to 99
        // become 1950 to 1999. Other years are unchanged. A null year fails on unboxing.
        if (year >= -100 && year < 100) {

            /**
             * Provide support for years in the range [50, 99] to adjust to [1950, 1999].
             */
            if (year >= 50 && year <= 99) {
                return year + 1900;
            } else {
                return year + 2000;
            }
        } else {
            return year;
        }
    }

    /**
     * Adjust (i.e. apply the 2-digit year heuristic) to the given year for things like the jd(), date().
     * 
     * @param year the year.
     * 
     * @return null if year == null.
     */
    public static Integer adjustYear(Integer year) {
        if (year == null) {
            return null;
        }

        int iyear = year.intValue();
        // Integer.MIN_VALUE is handled the same as null.
        if (iyear == Integer.MIN_VALUE) {
            return null;
        }

        // With a cutover of 29, 28 becomes 2028 and 29 becomes 1929. Years from 1000 to 9999 pass
        // through. Anything else, including negatives, 100 to 999 and above 9999, gives null.
        if (iyear > -1 && iyear < TWO_DIGIT_YEAR_CUTOVER) {
            return iyear + LATER_YEAR;
        }

        if (iyear >= TWO_DIGIT_YEAR_CUTOVER && iyear < 100) {
            return iyear + EARLY_YEAR;
        }

        if (iyear >= 1000 && iyear <= 9999) {
            return year;
        }

        return null;
    }

    public static Integer date(Integer year, Integer month, Integer day) {
        return date(year, month, day, false);
    }
    
    /**
     * Returns null if the year can't be adjusted, the month is outside 1 to 12, or the day is
     * below 1. A day past the month's end also gives null, unless allowDayAboveRange clamps it,
     * e.g. day 30 of February in a common year becomes 28.
     */
    public static Integer date(Integer year, Integer month, Integer day, boolean allowDayAboveRange) {

        GregorianCalendar cal = newGregorianCalendar();
        // A non-lenient calendar throws on out-of-range fields instead of rolling them into the
        // next month. The catch below turns that into null.
        cal.setLenient(false);

        Integer y = adjustYear(year);
        if (y == null || month == null || day == null) {
            return null;
        } else {
            if (month < 1 || month > 12) {
                return null;
            }
            if (day < 1) {
                return null;
            } else {
                int lastDayOfMonth = DAYS_IN_MONTH_CYCLE[(month-1 + (IsLeapYear.isLeapYear(year)?1:0)*12) % 24];
                if (day > lastDayOfMonth) {
                    if (allowDayAboveRange) {
                        day = lastDayOfMonth;
                    } else {
                        return null;
                    }
                }
            }

            try {
                cal.set(Calendar.YEAR, y);
                cal.set(Calendar.MONTH, month - 1);
                cal.set(Calendar.DATE, day);

                return coreDate(cal);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * @see coreDate(long)
     */
    public static final Integer coreDate(java.util.Date date) {
        return coreDate(date.getTime());
    }

    /**
     * @see coreDate(long)
     */
    public static final Integer coreDate(Calendar calendar) {
        return coreDate(calendar.getTimeInMillis());
    }

    /**
     * This method returns the given msSince1970 as a DATE
     */
    public static final Integer coreDate(final long msSince1970) {
        return Tolerance.floor(TimestampConstructor.coreTimestamp(msSince1970));
    }
}
