package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.sql.Date;

/**
 * Computes the difference between two dates in the given unit (days by default).
 */
public class DateDifference extends Signature {

    public static final String DEFAULT_UNIT = "d";

    public DateDifference() {
        super(Type.INTEGER, new Type[] { Type.DATE, Type.DATE, Type.STRING });
        setDefaultParameters(null, null, Type.STRING.valueOf(DEFAULT_UNIT));
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        Integer start = ((Integer) params[0].getValue());
        Integer end = (Integer) params[1].getValue();
        String unit = (String) params[2].getValue();

        if (start == null || end == null) {
            return Type.INTEGER.valueOf(null);
        } else {
            return Type.INTEGER.valueOf(datedif(start, end, unit));
        }
    }

    /**
     * Computes the difference in years, months, or days between two dates. Negative values are treated as one would expect and
     * are implemented by straight forward negation.
     * 
     * @param start the starting date to which end is compared
     * @param end the ending date to compare start
     * @param unit the unit must be one of the following (null means "d")<br/>
     *        "d" the number of days between start date and end date,<br/>
     *        "m" the number of months in the period,<br/>
     *        "y" the number of years in the period,<br/>
     *        "md" the difference between the days of start date and end date. The months and years of the dates are ignored<br/>
     *        "ym" the difference between the months of the start date and end date. The days and years of the dates are ignored<br/>
     *        "yd" the difference between the days of the start date and end date. The years of the dates are ignored.<br/>
     * 
     * @return null if the unit is invalid
     */
    public static Integer datedif(int start, int end, String unit) {
        int r = 0;

        // Units are case-insensitive, and null means days.
        unit = unit != null ? unit.toLowerCase() : DEFAULT_UNIT;

        // The dates are swapped so start is never after end, which the helpers below rely on.
        // Their result is negated at the end.
        final boolean negate = end < start;
        if (negate) {
            final int temp = start;
            start = end;
            end = temp;
        }

        final Date startDate = Cast.toJavaDate(start);
        final Date endDate = Cast.toJavaDate(end);

        if ("m".equals(unit)) {
            r = datedif_m(startDate, endDate);
        } else if ("d".equals(unit)) {
            r = end - start;
        } else if ("y".equals(unit)) {
            r = datedif_y(startDate, endDate);
        } else if ("md".equals(unit)) {
            r = datedif_md(startDate, endDate);
        } else if ("ym".equals(unit)) {
            r = datedif_ym(startDate, endDate);
        } else if ("yd".equals(unit)) {
            r = datedif_yd(startDate, endDate);
        } else {
            // An unknown unit gives null, which op returns as a null INTEGER.
            return null;
        }

        return negate ? -r : r;
    }

    public static int year(int idate) {
        Date date = Cast.toJavaDate(idate);
        // java.sql.Date counts years from 1900 and months from 0, so both are shifted to calendar
        // values.
        return date.getYear() + 1900;
    }

    public static int year(Date date) {
        return date.getYear() + 1900;
    }

    public static int month(int idate) {
        Date date = Cast.toJavaDate(idate);
        return date.getMonth() + 1;
    }

    public static int month(Date date) {
        return date.getMonth() + 1;
    }

    public static int day(int idate) {
        Date date = Cast.toJavaDate(idate);
        return date.getDate();
    }

    public static int day(Date date) {
        return date.getDate();
    }

    public static int datedif_m(Date start, Date end) {
        
        int ye = DateDifference.year(end);
        int ys = DateDifference.year(start);
        int ym = 12 * (ye - ys - 1);

        if (ye == ys) {
            return month(end) - month(start);
        } else {
            // Across years, this counts the months left in the start year, 12 for each full year
            // between, and the months into the end year. Days are ignored, e.g. November to
            // February of the next year gives 0 + 1 + 2 = 3.
            return ym + (12 - month(start)) + month(end);
        }
    }

    public static int datedif_d(Date start, Date end) {
        return Cast.toKDate(end) - Cast.toKDate(start);
    }

    /**
     * Only the year fields are compared, so the last day of one year to the first day of the next
     * counts as 1.
     */
    public static int datedif_y(Date start, Date end) {
        int ye = DateDifference.year(end);
        int ys = DateDifference.year(start);

        return ye - ys;
    }

    public static int datedif_md(Date start, Date end) {

        // The end's day is placed in the start's year and month, so only the day fields differ.
        int ys = year(start);
        Integer endy = DateConstructor.date(ys, month(start), day(end));
        return (endy != null ? day(endy) : day(end)) - day(start);
    }

    public static int datedif_ym(Date start, Date end) {

        int ys = year(start);
        // The end's month and day are placed in the start's year, so only the month fields differ.
        Integer endy = DateConstructor.date(ys, month(end), day(end));
        return (endy != null ? month(endy) : month(end)) - month(start);
    }

    public static int datedif_yd(Date start, Date end) {

        // The end's month and day are moved into the start's year, and the result is the number of
        // days between.
        int ys = year(start);
        int endy = DateConstructor.date(ys, month(end), day(end), true);
        return endy - Cast.toKDate(start);
    }
}
