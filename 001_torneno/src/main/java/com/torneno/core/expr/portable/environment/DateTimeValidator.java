package com.torneno.core.expr.portable.environment;

import com.torneno.services.ServiceContext;
import com.google.j2objc.annotations.ObjectiveCName;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Provides date and time related validation services.
 */
public interface DateTimeValidator {

    /**
     * Returns {@link DateAndYear} containing the date and the year of the given date string.
     *
     * @param dateString the date string to be converted to a date object.
     * @param locale the locale to use with text
     * @param context the service context for the current user
     * @param userCalendarId the id of the user's calendar
     * @param workingCalendarProvider the WorkingCalendarProvider
     *
     * @return A {@link DateAndYear} containing the date object.
     */
    @ObjectiveCName("dateAndYearForValidationForDate:locale:serviceContext:userCalendarId:workingCalendarProvider:")
    DateAndYear getDateAndYearForValidation(
        String dateString,
        Locale locale,
        ServiceContext context,
        String userCalendarId,
        WorkingCalendarProvider workingCalendarProvider) throws ParseException;

    /**
     * Returns the date object for the given time string.
     *
     * @param timeString the time string to be converted to a date object.
     * @param context the service context for the current user
     * @param locale the locale to use with text
     * @param calendarId the id of the calendar
     *
     * @return the date object.
     */
    @ObjectiveCName("timeForValidationForTime:serviceContext:locale:calendarId:")
    Date getTimeForValidation(
        String timeString,
        ServiceContext context,
        Locale locale,
        String calendarId);

    /**
     * A {@link Date} and its year.
     */
    @ObjectiveCName("DateAndYear")
    final class DateAndYear {
        private final Date date;
        private final int year;

        public DateAndYear(Date date, int year) {
            // The Date is copied both here and in getDate so that outside changes cannot alter the
            // stored value. A null date throws here.
            this.date = (Date) date.clone();
            this.year = year;
        }

        public Date getDate() {
            return (Date) date.clone();
        }

        public int getYear() {
          return year;
        }
    }
}
