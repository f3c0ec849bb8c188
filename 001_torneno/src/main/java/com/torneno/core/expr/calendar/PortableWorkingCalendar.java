/*
 * Abstract working-time calendar that counts working days, hours and minutes between two Calendars
 * and moves a Calendar forward or backward by an amount of working time. Subclasses supply
 * per-weekday default working periods and date-specific overrides; getCalendarElement and
 * isWorkingDay resolve them for one day, with any matching specific date taking precedence over
 * the weekday default. Minute counting splits a range into a partial first day, whole middle days
 * and a partial last day. When the zone's GMT offset differs across a day, minute counts are
 * corrected around the 02:00–03:00 hour. The add and subtract methods step day by day, using up
 * period lengths until the remaining amount falls inside a period. They stop after 366 day steps,
 * or, when a limit Calendar is given, throw as soon as a step passes that limit.
 */
package com.torneno.core.expr.calendar;

import com.torneno.core.TimeZoneConstants;
import com.torneno.core.expr.fn.datetime.DatetimeAddition;
import com.torneno.core.expr.fn.datetime.ToGMT;
import com.torneno.core.type.Cast;
import com.torneno.util.ImmutableTimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

/**
 * The only instance state is the time zone id; both abstract getters are called afresh on every
 * lookup, so subclasses may return live data.
 */
public abstract class PortableWorkingCalendar {
    /**
     * Loop cap used when no limit is given; the loops run from 0 to this value inclusive, so 366
     * day steps at most.
     */
    private static final int DAYS_IN_YEAR = 365;
    private static final int MINS_PER_HOUR = 60;
    private static final int SECS_PER_MIN = 60;
    private static final int MINS_PER_DAY = 24 * MINS_PER_HOUR;
    /**
     * 02:00 and 03:00 as minute of day (120 and 180) bound the hour that the DST corrections below
     * add or remove.
     */
    private static final int TWO_AM_IN_MINUTES = 2 * MINS_PER_HOUR;
    private static final int THREE_AM_IN_MINUTES = 3 * MINS_PER_HOUR;
    private static final String YEAR_LIMIT = "Cannot add more than a year's worth of days";
    private static final String YEAR_LIMIT_SUBTRACT = "Cannot subtract more than a year's worth of days";
    /**
     * Thrown instead of the year-limit messages when a limit Calendar was given and the loop ran
     * out without reaching a result or the limit.
     */
    public static final String TOO_MANY_ITERATIONS_BEFORE_RESULT_OR_LIMIT = "Looping terminated before finishing the operation or hitting the limit";

    /**
     * Null or empty means GMT (see getTimeZone).
     */
    protected String timeZoneId;

    /**
     * Outer index is Calendar.DAY_OF_WEEK minus one, so 0 is Sunday and 6 is Saturday; an array
     * shorter than a given index leaves that weekday without working time. Callers treat the inner
     * order as start-time order.
     */
    public abstract PortableCalendarElement[][] getDefaultDayOfWeek();
    /**
     * Entries are matched by Date equality against the day's midnight, so each element's date must
     * carry a zero time of day in the same zone as the Calendars passed in.
     */
    public abstract PortableCalendarDateElement[] getSpecific();

    public void setTimeZoneId(final String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public TimeZone getTimeZone() {
        final String timeZone = getTimeZoneId();
        return (timeZone != null && !timeZone.isEmpty()) ? ImmutableTimeZone.getTimeZoneOrGMT(timeZone)
                : TimeZoneConstants.GMT;
    }

    /**
     * Counts days inclusively from the earlier calendar, keeping its time of day, so the end day
     * counts only if its time is not before the start's time. Example: Mon 09:00 to Wed 08:00
     * checks Mon and Tue, then the cursor at Wed 09:00 is after the end, so Wed is skipped. The
     * start day is always checked, and the sign is negative when start is after end.
     */
    public int workingDaysInRange(Calendar start, Calendar end) {
        int sign = 1;
        int days = 0;

        if (start.after(end)) {
            Calendar temp = start;
            start = end;
            end = temp;
            sign = -1;
        }

        Calendar cursor = start;

        do {
            if (isWorkingDay(cursor)) {
                days++;
            }
            cursor.add(DAY_OF_MONTH, 1);

        } while (!cursor.after(end));

        return sign * days;
    }

    /**
     * Worked example of the rounding: 120 minutes gives 2.0 minus one ulp, whose ceiling is 2; 121
     * minutes gives 2.0167, whose ceiling is 3. Zero minutes stays 0, and negative counts round
     * toward zero (−90 gives −1).
     */
    public int workingHoursInRange(Calendar start, Calendar end) {
        int minutes = workingMinutesInRange(start, end);
        double hours = minutes / 60.0;
        // Nudge down by one ulp so that whole hours are not rounded up.
        hours -= Math.ulp(hours);
        return (int) Math.ceil(hours);
    }

    /**
     Returns the number of working minutes given by the backend working days calendar in
     the range between start and end
     <p/>
     an interval is counted as a working minute if the entire span of the minute is
     fully inside a working period.
     <p/>
     */
    public int workingMinutesInRange(Calendar start, Calendar end) {
        // The sign records the original order, so reversed arguments give a negative count of the
        // same size.
        int sign = 1;

        if (start.after(end)) {
            Calendar temp = start;
            start = end;
            end = temp;
            sign = -1;
        }

        // The end is cloned so that moving it back one minute leaves the caller's Calendar alone.
        // After the shift, end names the last minute whose whole span lies before the original
        // end.
        end = (Calendar) end.clone();
        end.add(MINUTE, -1);

        // Equal start and end would now be inverted; resetting end to start makes the range
        // exactly one minute, which isWorkTime relies on.
        if (start.after(end)) { //always at least show one minute.
            end = (Calendar) start.clone();   //set end to this so we can show the one minute.
        }

        // Note: If they're the same day, just use
        //       the code that's used to calculate within a day.
        if ((start.get(YEAR) == end.get(YEAR)) &&
            (start.get(DAY_OF_YEAR) == end.get(DAY_OF_YEAR)))
        {
            return sign * minutesSurroundingTime(start, end);
        }

        // The first part covers from start to the end of its day. The last part covers from
        // midnight up to end, plus the minute at end itself, which minutesSurroundingTime counts
        // with a one-minute window.
        int startMinutes = minutesInDayAfter(start);
        int endMinutes = minutesInDayBefore(end) + minutesSurroundingTime(end, end);

        // Start is cloned before moving to the next day because it may still be the caller's
        // object; end is already a private clone.
        start = (Calendar) start.clone();
        start.add(DAY_OF_YEAR, 1);
        end.add(DAY_OF_YEAR, -1);

        // We want to figure out the number of days between the days of start and end.
        // Hence start and end are both considered as day-only (no time).
        Calendar tzstart = (Calendar) start.clone();
        Calendar tzend = (Calendar) end.clone();
        dateOnly(tzstart);
        dateOnly(tzend);

        int middle = 0;
        // Exactly one whole day lies between the partial days.
        if (tzstart.equals(tzend)) {
            middle = calendarMinutes(tzstart);
        }
        else if (tzstart.before(tzend)) {
            int mid;
            Calendar cursor = (Calendar)tzstart.clone();
            // The inclusive day count is one plus the difference of the Cast.toKDate values, so a
            // Tuesday-to-Thursday middle counts 3 days.
            int days = 1 + (Cast.toKDate(tzend.getTime()) - Cast.toKDate(tzstart.getTime()));
            for (int i=0;i<days;i++) {
                mid = calendarMinutes(cursor);
                middle += mid;

                cursor.add(DAY_OF_YEAR, 1);
            }
        }
        else { // if startime is after endtime, dates swapped if reached this point
            // Start and end fall on adjacent days, so no whole day lies between them.
            middle = 0;
        }

        return sign * (startMinutes + endMinutes + middle);
    }

    private void dateOnly(final Calendar cal) {
        cal.set(HOUR_OF_DAY, 0);
        cal.set(MINUTE, 0);
        cal.set(SECOND, 0);
        cal.set(MILLISECOND, 0);
    }

    private void oneMinuteBeforeMidnight(final Calendar cal) {
        cal.set(HOUR_OF_DAY, 23);
        cal.set(MINUTE, 59);
        cal.set(SECOND, 0);
        cal.set(MILLISECOND, 0);
    }

    /**
     * Gives the minute of day for the wall-clock time by taking the fractional day part.
     */
    private int kMinuteOfDay(final Calendar cal) {
        // Minute of day taken from the fractional part of the timestamp value
        double modFraction = (cal.get(HOUR_OF_DAY) * 3600000 +
                              cal.get(MINUTE) * 60000 +
                              cal.get(SECOND) * 1000 +
                              cal.get(MILLISECOND)) / 8.64E07;

        double calDate = (int) Cast.toKTimestamp(cal.getTimeInMillis()) + modFraction;
        calDate = calDate % 1D;
        // Java's % keeps the sign of the dividend, so a negative remainder is wrapped into the
        // 0..1 range before scaling.
        if (calDate < 0) {
            calDate++;
        }

        // Day fraction to minute of day, rounded since the fraction is inexact (10:00 comes back
        // as 599.9999...): 09:30 is 0.3958 of a day, times 1440 gives 570.
        return (int) Math.round(calDate * MINS_PER_DAY);
    }

    /**
     * Counts working minutes between two times on one day, including both end minutes (lim = mode
     * − mods + 1), using only the periods of start's day. Example: 09:00 and 09:59 give mods 540,
     * mode 599 and lim 60. A period at 08:00 lasting 480 minutes starts before 540, so it is moved
     * to 540 and shortened to 420, then capped to 60, which returns 60.
     */
    private int minutesSurroundingTime(Calendar start, Calendar end) {
        double tzoff1 = ToGMT.toGMTOffset(start.getTime(), getTimeZone());
        double tzoff2 = ToGMT.toGMTOffset(end.getTime(), getTimeZone());

        boolean nothingTime=false,doubleTime=false;

        // Compares the offsets at the two instants. nothingTime marks a span that loses time
        // (minutes() removes an hour) and doubleTime one that gains it (minutes() adds the offset
        // difference).
        if (tzoff1 != tzoff2) {
            nothingTime = tzoff1 < tzoff2;
            doubleTime = !nothingTime;
        }

        int mods = kMinuteOfDay(start), mode = kMinuteOfDay(end), lim, mod;

        if (mods > mode) {
            int temp = mods;
            mods = mode;
            mode = temp;
        }
        lim = mode-mods+1;
        mod = mods;

        int elim, emod, diff, tlim;
        int minutes = 0;

        final List<PortableCalendarElement>  list = getCalendarElement(start);
        for (PortableCalendarElement e : list) {
            emod = e.getMinuteOfDay();
            elim = e.getLengthInMinutes();

            // if no overlap
            if ((emod + elim < mod) || (emod > mod + lim)) {
                continue;
            }

            // first case
            if (mod <= emod) { // start of event is after minute of day
                // The period starts inside the window, so its length is capped at the part of the
                // window left after its start.
                diff = emod - mod;
                tlim = lim - diff;
                if (elim > tlim) {
                   elim = tlim;
                } // time limits of event to limit (subrange)
                if (elim > 0) { // this element is at least one minute
                   minutes += minutes(emod, elim, doubleTime, nothingTime, tzoff1, tzoff2);
                }
            } else if (emod < mod) { // start of event is before minute of day
                // start of limit is after elem
                diff = mod - emod; // time difference
                // The period started before the window, so it is clipped to begin at the window
                // start and capped at the window length.
                emod += diff; // move start of event
                elim -= diff; // subtract diff from elim
                if (elim > lim) {
                    elim = lim;
                } // time limits of event to limit (subrange)
                if (elim > 0) {
                    minutes += minutes(emod, elim, doubleTime, nothingTime, tzoff1, tzoff2);
                }
            }
        }
        return minutes;
    }

    /**
     * Working minutes from midnight up to, but not including, cal's minute; seconds are ignored.
     * Example: cal at 10:30 (630) with a period at 09:00 (540) lasting 480 gives min(630 − 540,
     * 480) = 90.
     */
    private int minutesInDayBefore(Calendar cal) {
        Calendar floorStart = (Calendar)cal.clone();
        dateOnly(floorStart);
        TimeZone timeZone = getTimeZone();
        double tzoff1 = ToGMT.toGMTOffset(floorStart.getTime(), timeZone);
        Calendar oneMinuteBeforeMidnight = (Calendar)cal.clone();
        oneMinuteBeforeMidnight(oneMinuteBeforeMidnight);
        double tzoff2 = ToGMT.toGMTOffset(oneMinuteBeforeMidnight.getTime(), timeZone);
        boolean nothingTime=false,doubleTime=false;
        if (tzoff1 != tzoff2) {
            nothingTime = tzoff1 < tzoff2;
            doubleTime = !nothingTime;
        }

        int
            /** Working minutes between the beginning of the day and the given time. */
            minutes = 0;

        int mod = cal.get(HOUR_OF_DAY) * MINS_PER_HOUR + cal.get(MINUTE);

        // shift the minute of day by the DST offset
        if (doubleTime) {
            // Offsets are fractions of a day, so multiplying by 1440 gives their difference in
            // minutes. Times at or after 02:00 are shifted by this amount so that the wall-clock
            // minute lines up with the elapsed minutes.
            int dstOffset = (int) ((tzoff1 * MINS_PER_DAY) - (tzoff2 * MINS_PER_DAY));
            if ((mod >= TWO_AM_IN_MINUTES)) {
                mod += dstOffset; // move mod up
            }
        }

        final List<PortableCalendarElement>  list = getCalendarElement(cal);
        for (PortableCalendarElement e : list) {
            int
                emod = e.getMinuteOfDay(),
                elim = e.getLengthInMinutes();

            // Periods that start at or after cal contribute nothing.
            if (emod < mod) {
                elim = Math.min(mod - emod, elim);

                minutes += minutes(emod, elim, doubleTime, nothingTime, tzoff1, tzoff2);
            }
        }
        return minutes;
    }

    /**
     * Working minutes from cal's minute to the end of its day. Example: cal at 10:30 (630) with a
     * period at 540 lasting 480 (ending 1020) gives min(390, 480) = 390. A later period at 1080
     * lasting 60 counts in full, since min(510, 60) = 60.
     */
    private int minutesInDayAfter(Calendar cal) {
        Calendar floorStart = (Calendar)cal.clone();
        dateOnly(floorStart);
        double tzoff1 = ToGMT.toGMTOffset(floorStart.getTime(), getTimeZone());
        Calendar oneMinuteBeforeMidnight = (Calendar)cal.clone();
        oneMinuteBeforeMidnight(oneMinuteBeforeMidnight);
        double tzoff2 = ToGMT.toGMTOffset(oneMinuteBeforeMidnight.getTime(), getTimeZone());
        boolean nothingTime=false,doubleTime=false;
        if (tzoff1 != tzoff2) {
            nothingTime = tzoff1 < tzoff2;
            doubleTime = !nothingTime;
        }

        int
            /** Working minutes between the given time and the end of the day. */
            minutes = 0;

        int
            mod = cal.get(HOUR_OF_DAY) * MINS_PER_HOUR + cal.get(MINUTE);

        final List<PortableCalendarElement>  list = getCalendarElement(cal);
        for (PortableCalendarElement e : list) {
            int
               emod = e.getMinuteOfDay(),
               elim = e.getLengthInMinutes();

          // Periods that end before cal are skipped; a period ending exactly at cal adds zero
          // minutes.
          if (emod + elim >= mod) {
                elim = Math.min(emod + elim - mod, elim);

                minutes += minutes(emod, elim, doubleTime, nothingTime, tzoff1, tzoff2);
          }
        }
        return minutes;
    }

    /**
   Finish the minutesInDay... calculation.
   @param mod The minute of day for the start appointment when after an offset value in the timezone.
   @param lim The number of minutes in the appointment.
   */
  private int minutes(int mod, int lim, boolean doubleTime, boolean nothingTime, double tzoff1, double tzoff2) {
     if (lim < 0) {
        lim = 0;
     }

     /* Acknowledge DST of the date compared to DST of the day. */
     if (doubleTime) {
        // if we're in a timezone where we gain time, add it to the finish
        int dstOffset = (int) ((tzoff1 * MINS_PER_DAY) - (tzoff2 * MINS_PER_DAY));
        // Only a period that covers the whole 02:00–03:00 hour gains the extra minutes.
        if ((mod < TWO_AM_IN_MINUTES) && (mod + lim >= THREE_AM_IN_MINUTES)) {
           lim += dstOffset;
        }
     }

     /* Acknowledge DST of the date compared to DST of the day. */
     if (nothingTime && (mod + lim >= TWO_AM_IN_MINUTES) && (mod <= THREE_AM_IN_MINUTES)) {
        if (mod >= TWO_AM_IN_MINUTES) {
           lim -= MINS_PER_HOUR;
           if (lim < 0) {
              return 0;
           }
        } else if (mod + lim >= THREE_AM_IN_MINUTES) {
           lim -= MINS_PER_HOUR;
        } else {
           lim = TWO_AM_IN_MINUTES - mod;
        }
        return lim;
     }

     return lim;
  }

    /**
     * Total working minutes of a whole day: every period of that day is passed through minutes(),
     * with the offsets taken at midnight and at 23:59.
     */
    private int calendarMinutes(final Calendar cal) {
    Calendar start = (Calendar)cal.clone();
    dateOnly(start);

    Calendar end = (Calendar)cal.clone();
    oneMinuteBeforeMidnight(end);

    double
        tzoff1 = ToGMT.toGMTOffset(start.getTime(), getTimeZone()),
        tzoff2 = ToGMT.toGMTOffset(end.getTime(), getTimeZone());
    boolean nothingTime=false,doubleTime=false;
    if (tzoff1 != tzoff2) {
        nothingTime = tzoff1 < tzoff2;
        doubleTime = !nothingTime;
    }

    int
        minutes = 0;

    int elim;
    final List<PortableCalendarElement> list = getCalendarElement(start);
      for (PortableCalendarElement e : list) {
       int
          emod = e.getMinuteOfDay();
       elim = e.getLengthInMinutes();

       minutes += minutes(emod, elim, doubleTime, nothingTime, tzoff1, tzoff2);
      }
    return minutes;
    }

    /**
      Determines if calendar falls within a working period of the working days calendar.
     */
    public boolean isWorkTime(Calendar calendar) {
        // A one-minute range, so this is true when the minute containing calendar lies inside a
        // working period.
        return workingMinutesInRange(calendar,calendar) > 0;
    }

    /**
    Determines if calendar corresponds to a working day of the working days calendar.
     */
    public boolean isWorkingDay(Calendar calendar) {
        // Cloned so that zeroing the time leaves the caller's Calendar alone.
        calendar = (Calendar) calendar.clone();
        dateOnly(calendar);

        PortableCalendarDateElement e;

        //Note: specific dates override defaults
        boolean specificFound = false;

        PortableCalendarDateElement[] specific = getSpecific();
        if (specific != null) {
            Date date = calendar.getTime();

            for (PortableCalendarDateElement element : specific) {
                e = element;

                if (date.equals(e.getDate())) {
                    specificFound = true;

                    // A matching specific entry with positive length makes the day a working day
                    // at once; matching entries of zero length fall through to the specificFound
                    // check below.
                    if (e.getLengthInMinutes() > 0) {
                        return true;
                    }
                }
            }
        }

        // Any matching specific entry overrides the weekday default, so a zero-length entry turns
        // a normal workday into a day off.
        if (specificFound) {
            return false;
        }

        PortableCalendarElement[][] defaultDayOfWeek = getDefaultDayOfWeek();
        if ((defaultDayOfWeek != null) && (defaultDayOfWeek.length > 0)) {
            int dow = calendar.get(DAY_OF_WEEK) - 1;

            if (defaultDayOfWeek.length > dow) {
                for (final PortableCalendarElement portableCalendarElement : defaultDayOfWeek[dow]) {
                    final PortableCalendarElement rce = portableCalendarElement;
                    if (rce.getLengthInMinutes() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resolves the working periods of cal's day with the same precedence as isWorkingDay and keeps
     * only periods of positive length. The add methods read the list front to back and the
     * subtract methods back to front, so list order is taken as time order.
     */
    private List<PortableCalendarElement> getCalendarElement(Calendar calendar) {
    calendar = (Calendar) calendar.clone();

    dateOnly(calendar);

    PortableCalendarDateElement e;
    List<PortableCalendarElement> list = new ArrayList<>();

    boolean specificFound = false;

    PortableCalendarDateElement[] specific = getSpecific();
    if (specific != null)
        {
        Date date = calendar.getTime();
        for (PortableCalendarDateElement value : specific) {
            e = value;
            if (date.equals(e.getDate())) {
                specificFound = true;

                if (e.getLengthInMinutes() > 0) {
                list.add(e);
                }
            }
        }
        }

    if (specificFound)
        {
        return list;
        }

    final PortableCalendarElement[][] defaultDayOfWeek = getDefaultDayOfWeek();
    if (defaultDayOfWeek != null && defaultDayOfWeek.length > 0)
        {
        int dow = calendar.get(DAY_OF_WEEK) - 1;
        if (defaultDayOfWeek.length > dow)
            {
            for (final PortableCalendarElement portableCalendarElement : defaultDayOfWeek[dow]) {
                final PortableCalendarElement rce = portableCalendarElement;
                if (rce.getLengthInMinutes() > 0) {
                    list.add(rce);
                }
            }
           }
        }
    return list;
    }

    /**
     * Passes the finished Calendar's time and this calendar's zone to
     * DatetimeAddition.subtractCalendar; addDays and addHours apply this step, and the
     * NoGmtAdjustment methods do not.
     */
    public Calendar adjustAddFinal(final Calendar cursor) {
        return DatetimeAddition.subtractCalendar(cursor.getTime(), getTimeZone());
    }

    /**
     * Returns base itself when it is already work time; otherwise a zero-minute add rolls it
     * forward to the next working minute.
     */
    private Calendar advanceToNextWorkTime(final Calendar base, Calendar limit,
            final boolean goToNextIfResultAtEndOfWorkPeriod) {
        if (isWorkTime(base)) return base;
        return addMinutesNoGmtAdjustment(base, 0, limit,false, goToNextIfResultAtEndOfWorkPeriod);
    }

    /**
     * Mirror of advanceToNextWorkTime that rolls back to the previous working minute.
     */
    private Calendar backToPreviousWorkTime(final Calendar base, Calendar limit) {
        if (isWorkTime(base)) return base;
        return subtractMinutesNoGmtAdjustment(base, 0, limit);
    }

    public Calendar addYearsNoGmtAdjustment(Calendar startDateTime, final int numberOfYears, Calendar limit) {
        if (numberOfYears < 0) throw new IllegalArgumentException("Cannot add negative years");
        // Calendar.add changes the passed Calendar itself and clamps the day of month (Jan 31 plus
        // one month gives the last day of February) before the zero-minute add rolls it to work
        // time.
        startDateTime.add(Calendar.YEAR, numberOfYears);
        return addMinutesNoGmtAdjustment(startDateTime, 0, limit, true);
    }

    public Calendar addMonthsNoGmtAdjustment(Calendar startDateTime, final int numberOfMonths, Calendar limit) {
        if (numberOfMonths < 0) throw new IllegalArgumentException("Cannot add negative months");
        startDateTime.add(Calendar.MONTH, numberOfMonths);
        return addMinutesNoGmtAdjustment(startDateTime, 0, limit, true);
    }

    /**
     * Adds with no limit and moves a result that lands exactly at a period end on to the next
     * period's start.
     */
    public Calendar addDays(final Calendar base, final int numberOfDays) {
        Calendar temp = addDaysNoGmtAdjustment(base, numberOfDays, null, true);
        return adjustAddFinal(temp);
    }

    public Calendar addDaysNoGmtAdjustment(final Calendar base, final int numberOfDays,
            Calendar limit)
    {
        return addDaysNoGmtAdjustment(base, numberOfDays, limit, false);
    }

    private Calendar addDaysNoGmtAdjustment(final Calendar base, int numberOfDays,
            Calendar limit, boolean goToNextIfResultAtEndOfWorkPeriod)
    {
        if (numberOfDays < 0) throw new IllegalArgumentException("Cannot add negative days");
        // The cursor is first moved into work time, so the count starts from a working moment.
        // Example: from Fri 10:00 adding 1 day with weekends off, Fri uses up the day, Sat and Sun
        // are skipped, and Mon 10:00 is returned.
        Calendar cursor = advanceToNextWorkTime(base, limit, goToNextIfResultAtEndOfWorkPeriod);

        // With no limit this allows 366 day steps; with a limit it runs until a result is found or
        // validateResultBeforeLimit throws.
        for (int i = 0; i <= getLoopLimit(limit); i++)
        {
            validateResultBeforeLimit(cursor, limit);
            if (isWorkingDay(cursor)) {
                if (numberOfDays == 0) {
                    return advanceToNextWorkTime(cursor, limit, goToNextIfResultAtEndOfWorkPeriod);
                }
                numberOfDays--;
            }
            cursor.add(DAY_OF_MONTH, 1);
        }
        if (numberOfDays > 0) {
            if (limit != null) {
                throw new IllegalArgumentException(TOO_MANY_ITERATIONS_BEFORE_RESULT_OR_LIMIT);
            }
            throw new IllegalArgumentException(YEAR_LIMIT);
        }
        // Reached only when the loop ran out with the count at zero; the cursor is then rolled
        // into work time as usual.
        return advanceToNextWorkTime(cursor, limit, goToNextIfResultAtEndOfWorkPeriod);
    }

    public Calendar addHours(final Calendar startDateTime, final int numberOfHours) {
        return adjustAddFinal(addMinutes(startDateTime, numberOfHours * MINS_PER_HOUR));
    }

    public Calendar addHoursNoGmtAdjustment(final Calendar startDateTime,
            final int numberOfHours, Calendar limit)
    {
        return addMinutesNoGmtAdjustment(startDateTime, numberOfHours * MINS_PER_HOUR, limit, true);
    }

    public Calendar addMinutes(final Calendar startDateTime, final int numberOfMinutes) {
        // Adds with no limit and does not keep seconds; the final true moves a result at a period
        // end on to the next period.
        return addMinutesNoGmtAdjustment(startDateTime, numberOfMinutes, null, false, true);
    }

    public Calendar addMinutesNoGmtAdjustment(
        final Calendar startDateTime,
        final int numberOfMinutes,
        Calendar limit,
        final boolean preserveSecondsIfStartIsWorkTime)
    {
        return
            addMinutesNoGmtAdjustment(
                startDateTime,
                numberOfMinutes,
                limit,
                preserveSecondsIfStartIsWorkTime,
                false);
    }

    /**
     * The minutes before the start on its own day are added to the count, so each day's periods
     * are used up from midnight. A period that fits is subtracted whole; otherwise the result is
     * the period start plus what is left. Example with periods 09:00–12:00 and 13:00–17:00,
     * starting at 11:00 and adding 120: before is 120, so 240 remain. The first period leaves 60,
     * and the second gives 13:00 + 60 = 14:00.
     */
    private Calendar addMinutesNoGmtAdjustment(
        final Calendar startDateTime,
        final int numberOfMinutes,
        Calendar limit,
        final boolean preserveSecondsIfStartIsWorkTime,
        final boolean goToNextIfResultAtEndOfWorkPeriod)
    {
        if (numberOfMinutes < 0) throw new IllegalArgumentException("Cannot add negative minutes");
        Calendar datetime = (Calendar) startDateTime.clone();

        boolean
            startDateTimeIsWorkTime = isWorkTime(datetime);

        // Zero minutes from work time returns the clone unchanged, seconds included.
        if (startDateTimeIsWorkTime && (numberOfMinutes == 0)) return datetime;

        int
            before = minutesInDayBefore(datetime);
        int numberOfMinutesLeft = numberOfMinutes;
        numberOfMinutesLeft += before;

        int lengthInMinutes;

        for (int numberDaysAdded = 0; numberDaysAdded <= getLoopLimit(limit); numberDaysAdded++)
        {
            Calendar currentTime;

            final List<PortableCalendarElement>  list = getCalendarElement(datetime);

            for (final PortableCalendarElement element : list) {
                lengthInMinutes = element.getLengthInMinutes();
                int minuteOfDay = element.getMinuteOfDay();
                if (lengthInMinutes <= numberOfMinutesLeft) {
                    numberOfMinutesLeft -= lengthInMinutes;
                    currentTime = finalizeAddMinutes(lengthInMinutes, limit,
                            preserveSecondsIfStartIsWorkTime, datetime, startDateTimeIsWorkTime,
                            minuteOfDay);

                    boolean resultCannotBeAtEndOfWorkPeriod = !goToNextIfResultAtEndOfWorkPeriod;

                    if (resultCannotBeAtEndOfWorkPeriod)
                    {
                        // The after-start check stops the count of minutes before a non-working
                        // start from returning a period end. Example: from 12:30 adding 0, the
                        // first period ends at 12:00, which is not after 12:30, so the loop goes
                        // on to 13:00. From 11:00 adding 60, the result is 12:00 unless goToNext
                        // is set, in which case it is 13:00.
                        boolean resultIsAtEndOfWorkPeriod =
                            (numberOfMinutesLeft == 0) &&
                            (currentTime.after(startDateTime));

                        if (resultIsAtEndOfWorkPeriod) {
                            return currentTime;
                        }
                    }

                    validateResultBeforeLimit(datetime, limit);
                } else {
                    // The remainder is smaller than this period, so the result lies inside it.
                    return finalizeAddMinutes(numberOfMinutesLeft, limit,
                            preserveSecondsIfStartIsWorkTime, datetime,
                            startDateTimeIsWorkTime, minuteOfDay);
                }
            }
            // The day moves on, and finalizeAddMinutes overwrites the hour and minute on the next
            // hit; the before count is added only once.
            datetime.add(DATE, 1);
        }

        if (limit != null) {
            throw new IllegalArgumentException(TOO_MANY_ITERATIONS_BEFORE_RESULT_OR_LIMIT);
        }
        throw new IllegalArgumentException(YEAR_LIMIT);
    }

    /**
     * Writes minuteOfDay + numberOfMinutes as hour and minute into datetime itself, the caller's
     * working clone, and checks it against the limit. Seconds and milliseconds are kept only when
     * the start was work time and seconds are to be kept.
     */
    private static Calendar finalizeAddMinutes(final int numberOfMinutes, final Calendar limit,
            final boolean preserveSecondsIfStartIsWorkTime,
            final Calendar datetime, final boolean startDateTimeIsWorkTime, final int minuteOfDay)
    {
        int minutesOnDay = minuteOfDay + numberOfMinutes;

        final int hours = minutesOnDay / MINS_PER_HOUR;
        final int minutes = minutesOnDay % MINS_PER_HOUR;
        datetime.set(Calendar.HOUR_OF_DAY, hours);
        datetime.set(Calendar.MINUTE, minutes);

        if (!(startDateTimeIsWorkTime && preserveSecondsIfStartIsWorkTime)) {
            datetime.set(Calendar.SECOND, 0);
            datetime.set(Calendar.MILLISECOND, 0);
        }

        validateResultBeforeLimit(datetime, limit);

        return datetime;
    }

    /**
     * Whole minutes are added first, keeping seconds, and the leftover seconds are added on top.
     * Example: 10:00:50 plus 75 s gives 10:01:50 after one minute; 50 + 15 = 65 carries, so the
     * next working minute 10:02:50 gets second 5, giving 10:02:05.
     */
    public Calendar addSecondsNoGmtAdjustment(final Calendar startDateTime,
                                         final int numberOfSeconds,
                                         Calendar limit)
    {
        if (numberOfSeconds < 0) throw new IllegalArgumentException("Cannot add negative seconds");

        final Calendar datetime = (Calendar) startDateTime.clone();

        boolean
            startDateTimeIsWorkTime = isWorkTime(datetime);

        if (startDateTimeIsWorkTime && (numberOfSeconds == 0)) return datetime;

        int
            numberOfMinutes = numberOfSeconds / SECS_PER_MIN,
            numberOfSecondsLeft = numberOfSeconds % SECS_PER_MIN;

        Calendar
            // calendar that corresponds to some working minute
            calendar = addMinutesNoGmtAdjustment(datetime, numberOfMinutes, limit, true, false),
            // instance that corresponds to next working minute, initialized only if the seconds reach a full minute
            nextWorkingMinuteCal;

        int
            newSecondsValue = numberOfSecondsLeft + calendar.get(Calendar.SECOND);

        if (newSecondsValue < SECS_PER_MIN) {
            calendar.set(Calendar.SECOND, newSecondsValue);
            if (isWorkTime(calendar)) {
                validateResultBeforeLimit(calendar, limit);
                return calendar;
            } else { // Current date-time is non-working
                // Move forward to the next working time and keep the seconds
                calendar = addMinutesNoGmtAdjustment(calendar, 0, null,false, true);
                calendar.set(Calendar.SECOND,newSecondsValue);
                validateResultBeforeLimit(calendar, limit);
                return calendar;
            }
        } else {
            // Move the calendar to the next working minute
            nextWorkingMinuteCal = addMinutesNoGmtAdjustment(calendar, 1, null, true, false);
            nextWorkingMinuteCal.set(Calendar.SECOND,newSecondsValue - SECS_PER_MIN);
            validateResultBeforeLimit(nextWorkingMinuteCal, limit);
            return nextWorkingMinuteCal;
        }
    }

    public Calendar subtractYearsNoGmtAdjustment(Calendar startDateTime, final int numberOfYears, Calendar limit) {
        if (numberOfYears < 0) throw new IllegalArgumentException("Cannot subtract negative years");
        // As with adding years, the passed Calendar is shifted in place before rolling back to
        // work time.
        startDateTime.add(Calendar.YEAR, numberOfYears * -1);
        return subtractMinutesNoGmtAdjustment(startDateTime, 0, limit);
    }

    public Calendar subtractMonthsNoGmtAdjustment(Calendar startDateTime, final int numberOfMonths, Calendar limit) {
        if (numberOfMonths < 0) throw new IllegalArgumentException("Cannot subtract negative months");
        startDateTime.add(Calendar.MONTH, numberOfMonths * -1);
        return subtractMinutesNoGmtAdjustment(startDateTime, 0, limit);
    }

    public Calendar subtractDaysNoGmtAdjustment(final Calendar base, int numberOfDays,
            Calendar limit)
    {
        if (numberOfDays < 0) throw new IllegalArgumentException("Cannot subtract negative days");

        // Mirror of the add-days loop: the cursor starts at the previous working moment and steps
        // back one day at a time.
        Calendar cursor = backToPreviousWorkTime(base, limit);

        for (int i = 0; i <= getLoopLimit(limit); i++)
        {
            validateResultAfterLimit(cursor, limit);

            if (isWorkingDay(cursor))
            {
                if (numberOfDays == 0) return backToPreviousWorkTime(cursor, limit);
                numberOfDays--;
            }

            cursor.add(DAY_OF_MONTH, -1);
        }
        if (numberOfDays > 0) {
            if (limit != null) {
                throw new IllegalArgumentException(TOO_MANY_ITERATIONS_BEFORE_RESULT_OR_LIMIT);
            }
            throw new IllegalArgumentException(YEAR_LIMIT_SUBTRACT);
        }
        return backToPreviousWorkTime(cursor, limit);
    }

    public Calendar subtractHoursNoGmtAdjustment(
        final Calendar startDateTime,
        final int numberOfHours,
        Calendar limit)
    {
        return subtractMinutesNoGmtAdjustment(startDateTime, numberOfHours * MINS_PER_HOUR, limit);
    }

    /**
     * Mirror of adding minutes: the minutes after the start on its day are added to the count, and
     * periods are read last to first from their end. Example with periods 09:00–12:00 and
     * 13:00–17:00, from 14:00 subtracting 120: 180 + 120 = 300. The second period leaves 60, and
     * the first gives 12:00 − 60 = 11:00.
     */
    public Calendar subtractMinutesNoGmtAdjustment(
        final Calendar startDateTime,
        final int numberOfMinutes,
        Calendar limit)
    {
        if (numberOfMinutes < 0) throw new IllegalArgumentException("Cannot subtract Negative minutes");

        final Calendar datetime = (Calendar) startDateTime.clone();

        boolean
            startDateTimeIsWorkTime = isWorkTime(datetime);

        if (startDateTimeIsWorkTime && (numberOfMinutes == 0)) return datetime;

        int
            after = minutesInDayAfter(datetime);

        int numberOfMinutesLeft = numberOfMinutes;
        numberOfMinutesLeft += after;

        int lengthInMinutes, minuteOfDay;

        for (int numberDaysAdded = 0; numberDaysAdded <= getLoopLimit(limit); numberDaysAdded++) {
            Calendar currentTime;

            final List<PortableCalendarElement> list = getCalendarElement(datetime);

            for (int i = list.size() - 1; i >= 0; i--) {
                final PortableCalendarElement element = list.get(i);

                lengthInMinutes = element.getLengthInMinutes();
                minuteOfDay = element.getMinuteOfDay();

                // The position is moved to the period end because subtraction counts back from
                // there.
                minuteOfDay += lengthInMinutes;

                if (lengthInMinutes > numberOfMinutesLeft) {
                    return finalizeSubtractMinutes(numberOfMinutesLeft, limit, datetime,
                        startDateTimeIsWorkTime, minuteOfDay);
                } else {
                    numberOfMinutesLeft -= lengthInMinutes;
                    currentTime = finalizeSubtractMinutes(lengthInMinutes, limit, datetime,
                        startDateTimeIsWorkTime, minuteOfDay);

                    // Unlike adding, there is no flag: a result exactly at a period start is
                    // returned when it is before the start. From 14:00 subtracting 60 gives 13:00.
                    boolean
                        resultIsAtStartOfWorkPeriod =
                            (numberOfMinutesLeft == 0) &&
                            (currentTime.before(startDateTime));

                    if (resultIsAtStartOfWorkPeriod) {
                        return currentTime;
                    }

                    validateResultAfterLimit(datetime, limit);
                }
            }

            datetime.add(DATE, -1);
        }

        if (limit != null) {
            throw new IllegalArgumentException(TOO_MANY_ITERATIONS_BEFORE_RESULT_OR_LIMIT);
        }

        throw new IllegalArgumentException(YEAR_LIMIT_SUBTRACT);
    }

    /**
     * Sets hour and minute to minuteOfDay − numberOfMinutes on datetime itself. Seconds are kept
     * whenever the start was work time, with no separate flag as in finalizeAddMinutes.
     */
    private static Calendar finalizeSubtractMinutes(
        final int numberOfMinutes,
        final Calendar limit,
        final Calendar datetime,
        final boolean startDateTimeIsWorkTime,
        final int minuteOfDay)
    {
        int minutesOnDay = minuteOfDay - numberOfMinutes;

        final int hours = minutesOnDay / MINS_PER_HOUR;
        final int minutes = minutesOnDay % MINS_PER_HOUR;
        datetime.set(Calendar.HOUR_OF_DAY, hours);
        datetime.set(Calendar.MINUTE, minutes);

        if (!startDateTimeIsWorkTime) {
            datetime.set(Calendar.SECOND, 0);
            datetime.set(Calendar.MILLISECOND, 0);
        }

        validateResultAfterLimit(datetime, limit);

        return datetime;
    }

    /**
     * Whole minutes are subtracted first, then leftover seconds are borrowed from the minute
     * before when needed. Example: 10:02:05 minus 15 s has 5 < 15, so the result steps back to
     * 10:01:05 and adds 45 s, giving 10:01:50.
     */
    public Calendar subtractSecondsNoGmtAdjustment(final Calendar startDateTime,
                                              final int numberOfSeconds,
                                              Calendar limit)
    {
        if (numberOfSeconds < 0) throw new IllegalArgumentException("Cannot subtract negative seconds");

        final Calendar datetime = (Calendar) startDateTime.clone();

        if (isWorkTime(datetime) && (numberOfSeconds == 0)) return datetime;

        int
            numberOfMinutes = numberOfSeconds / SECS_PER_MIN,
            numberOfSecondsLeft = numberOfSeconds % SECS_PER_MIN;

        // No limit is passed here, so the limit is checked only on the final value.
        Calendar calendar = subtractMinutesNoGmtAdjustment(datetime, numberOfMinutes, null);

        if (calendar.get(Calendar.SECOND) >= numberOfSecondsLeft) {
            calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) - numberOfSecondsLeft);
            validateResultAfterLimit(calendar, limit);
            return calendar;
        } else {
            Calendar oneMinuteAgo = (Calendar) calendar.clone();
            oneMinuteAgo.add(Calendar.MINUTE, -1);
            // If the minute before is not work time, the borrow goes back to the previous working
            // minute instead.
            if (!isWorkTime(oneMinuteAgo)) {
                oneMinuteAgo = subtractMinutesNoGmtAdjustment(calendar, 1, null);
            }
            oneMinuteAgo.add(Calendar.SECOND,
                            SECS_PER_MIN - numberOfSecondsLeft);
            validateResultAfterLimit(oneMinuteAgo, limit);
            return oneMinuteAgo;
        }
    }

    /**
     * Given a limit, the loops are in effect unbounded and end through the limit checks; without
     * one they stop after 366 steps.
     */
    private static int getLoopLimit(Calendar limit) {
        return (limit != null) ? Integer.MAX_VALUE : DAYS_IN_YEAR;
    }

    private static void validateResultAfterLimit(Calendar result, Calendar limit) {
        // Subtraction fails once the result falls before the limit; a result equal to the limit is
        // accepted.
        if (limit != null && result.before(limit)) {
            throw new IllegalArgumentException("Not enough working days in calendar to subtract before limit");
        }
    }

    private static void validateResultBeforeLimit(Calendar result, Calendar limit) {
        // Addition fails once the result passes the limit; a result equal to the limit is
        // accepted.
        if (limit != null && result.after(limit)) {
            throw new IllegalArgumentException("Not enough working days in calendar to add before limit");
        }
    }
}
