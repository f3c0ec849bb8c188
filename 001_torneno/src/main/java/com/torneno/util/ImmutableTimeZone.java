package com.torneno.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * A time zone that cannot be changed, so it can be shared by the values that carry it. It answers
 * every question from the time zone it was made from; the setters throw.
 */
public final class ImmutableTimeZone extends TimeZone {

  private static final long serialVersionUID = 1L;

  public static final ImmutableTimeZone GMT = new ImmutableTimeZone(TimeZone.getTimeZone("GMT"));

  private final TimeZone timeZone;

  private ImmutableTimeZone(TimeZone timeZone) {
    this.timeZone = (TimeZone) timeZone.clone();
    super.setID(timeZone.getID());
  }

  /**
   * The given time zone as an immutable one; null gives null.
   */
  public static ImmutableTimeZone of(TimeZone timeZone) {
    if (timeZone == null || timeZone instanceof ImmutableTimeZone) {
      return (ImmutableTimeZone) timeZone;
    }
    return new ImmutableTimeZone(timeZone);
  }

  /**
   * The time zone with the given id, or GMT when the id is null, empty or unknown.
   */
  public static ImmutableTimeZone getTimeZoneOrGMT(String id) {
    if (id == null || id.isEmpty()) {
      return GMT;
    }
    TimeZone timeZone = TimeZone.getTimeZone(id);
    // TimeZone.getTimeZone answers GMT for an id it does not know.
    if ("GMT".equals(timeZone.getID()) && !"GMT".equals(id)) {
      return GMT;
    }
    return new ImmutableTimeZone(timeZone);
  }

  @Override
  public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
    return timeZone.getOffset(era, year, month, day, dayOfWeek, milliseconds);
  }

  @Override
  public int getOffset(long date) {
    return timeZone.getOffset(date);
  }

  @Override
  public int getRawOffset() {
    return timeZone.getRawOffset();
  }

  @Override
  public boolean useDaylightTime() {
    return timeZone.useDaylightTime();
  }

  @Override
  public boolean observesDaylightTime() {
    return timeZone.observesDaylightTime();
  }

  @Override
  public int getDSTSavings() {
    return timeZone.getDSTSavings();
  }

  @Override
  public boolean inDaylightTime(Date date) {
    return timeZone.inDaylightTime(date);
  }

  @Override
  public boolean hasSameRules(TimeZone other) {
    return timeZone.hasSameRules(other);
  }

  @Override
  public void setRawOffset(int offsetMillis) {
    throw new UnsupportedOperationException("The time zone " + getID() + " cannot be changed");
  }

  @Override
  public void setID(String id) {
    throw new UnsupportedOperationException("The time zone " + getID() + " cannot be changed");
  }

  @Override
  public Object clone() {
    return this;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ImmutableTimeZone && getID().equals(((ImmutableTimeZone) other).getID())
        && hasSameRules(((ImmutableTimeZone) other).timeZone);
  }

  @Override
  public int hashCode() {
    return getID().hashCode();
  }

  @Override
  public String toString() {
    return timeZone.toString();
  }
}
