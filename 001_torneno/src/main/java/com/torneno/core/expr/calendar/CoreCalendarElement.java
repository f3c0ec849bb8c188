/*
 * A mutable span of a day held as a start minute and a length, both plain ints with no range
 * checks. Equality and hashing use exactly these two fields, and toString shows each one as hours
 * and minutes.
 */
package com.torneno.core.expr.calendar;

import com.torneno.core.util.PortableHashCodeBuilder;

/**
 * A span within the time of a day, starting at minuteOfDay (the minute index into the day, starting from 0) and
 * lasting lengthInMinutes.
 */
public class CoreCalendarElement implements PortableCalendarElement {

  int minuteOfDay;
  int lengthInMinutes;
  static final int MINUTES_IN_HOUR = 60;

  /**
   * Default constructor
   */
  public CoreCalendarElement() {
  }

  /**
   * Constructor with params
   */
  public CoreCalendarElement(final int minuteOfDay, final int lengthInMinutes) {
    this.minuteOfDay = minuteOfDay;
    this.lengthInMinutes = lengthInMinutes;
  }

  @Override
  public int getLengthInMinutes() {
    return lengthInMinutes;
  }

  public void setLengthInMinutes(final int lengthInMinutes) {
    this.lengthInMinutes = lengthInMinutes;
  }

  @Override
  public int getMinuteOfDay() {
    return minuteOfDay;
  }

  public void setMinuteOfDay(final int minuteOfDay) {
    this.minuteOfDay = minuteOfDay;
  }

  @Override
  public String toString() {
    return "[minuteOfDay=" + minuteString(minuteOfDay) + ", lengthInMinutes=" + minuteString(lengthInMinutes) + "]";
  }

  /**
   * Splits the count into whole hours and remaining minutes, each padded to two digits. For
   * example, 90 gives "01:30" and -75 gives "-01:15". Hours never wrap at 24, so 1500 gives
   * "25:00".
   */
  protected String minuteString(int minutes) {
    StringBuilder sb = new StringBuilder();
    if (minutes < 0) {
      sb.append('-');
      minutes = -minutes;
    }
    int hour = minutes / MINUTES_IN_HOUR;
    int mins = minutes % MINUTES_IN_HOUR;
    sb.append(String.format("%02d", hour)).append(':').append(String.format("%02d", mins));
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null)
      return false;
    // The exact class is compared rather than instanceof, so a subclass instance never equals a
    // plain element, even with the same two fields.
    if (o.getClass() != getClass())
      return false;
    CoreCalendarElement rhs = (CoreCalendarElement)o;
    return (this.minuteOfDay == rhs.minuteOfDay)
        && (this.lengthInMinutes == rhs.lengthInMinutes);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, and in the same order, so equal elements
    // always get equal hash codes.
    PortableHashCodeBuilder builder = new PortableHashCodeBuilder();
    builder.append(minuteOfDay);
    builder.append(lengthInMinutes);
    return builder.hashCode();
  }
}
