package com.torneno.core.expr.calendar;

import com.torneno.core.util.PortableHashCodeBuilder;

import java.util.Date;

/**
 * A span of working time that applies on one date only, in place of the default working time of
 * that day of the week.
 */
public class CoreCalendarDateElement extends CoreCalendarElement implements PortableCalendarDateElement {

  private Date date;

  /**
   * Default constructor
   */
  public CoreCalendarDateElement() {
  }

  /**
   * Constructor with params
   */
  public CoreCalendarDateElement(final Date date, final int minuteOfDay, final int lengthInMinutes) {
    super(minuteOfDay, lengthInMinutes);
    this.date = date;
  }

  @Override
  public Date getDate() {
    return date;
  }

  public void setDate(final Date date) {
    this.date = date;
  }

  @Override
  public String toString() {
    return "[date=" + date + ", minuteOfDay=" + minuteString(minuteOfDay) + ", lengthInMinutes="
        + minuteString(lengthInMinutes) + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    Date otherDate = ((CoreCalendarDateElement) o).date;
    return date == null ? otherDate == null : date.equals(otherDate);
  }

  @Override
  public int hashCode() {
    PortableHashCodeBuilder builder = new PortableHashCodeBuilder();
    builder.append(super.hashCode());
    builder.append(date);
    return builder.hashCode();
  }
}
