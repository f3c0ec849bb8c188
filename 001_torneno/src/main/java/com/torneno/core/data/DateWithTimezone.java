/*
 * Holds a date as an int together with an immutable time zone, using Integer.MIN_VALUE as the null
 * marker (the NULL constant is such an instance). Constructors take a raw int, a java.util.Date
 * converted through Cast.toKDate, a zone object or id, or the array and list forms; asParameter
 * emits {date, offset, zone id}, which the Object[] constructor reads back. As a Number it yields
 * the int date, and its floating-point views map the sentinel values to NaN and the infinities.
 * Equality, hashing and ordering treat every null-marked instance alike, whatever its zone.
 */
package com.torneno.core.data;

import com.torneno.core.Data;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.core.util.PortableHashCodeBuilder;
import com.torneno.util.ImmutableTimeZone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public final class DateWithTimezone extends Number implements CoreData,Comparable<DateWithTimezone>, TimezoneContainer, Cloneable, Serializable, Nullable {
  static final long serialVersionUID = 1L;

  private final int date;

  private final ImmutableTimeZone tz;

  public static final DateWithTimezone NULL = new DateWithTimezone();

  public DateWithTimezone() {
    this.date = Integer.MIN_VALUE;
    this.tz = ImmutableTimeZone.GMT;
  }

  public DateWithTimezone(int date) {
    this.date = date;
    this.tz = ImmutableTimeZone.GMT;
  }

  public DateWithTimezone(int date, TimeZone tz) {
    this.date = date;
    this.tz = ImmutableTimeZone.of(tz);
  }

  public DateWithTimezone(int date, String tz) {
    this(date, ImmutableTimeZone.getTimeZoneOrGMT(tz));
  }

  public DateWithTimezone(Date date, TimeZone tz) {
    this(Cast.toKDate(date), tz);
  }

  public DateWithTimezone(Date date, String tz) {
    this(Cast.toKDate(date), ImmutableTimeZone.getTimeZoneOrGMT(tz));
  }

  /**
   * Builds a value from the array form {date, offset, timezone id}, as returned by asParameter().
   */
  public DateWithTimezone(Object[] parameter) {
    if (parameter == null) {
      throw new NullPointerException("Cannot declare DateWithTimezone with null parameter");
    } else if (parameter.length != 3) {
      throw new IllegalArgumentException("Cannot declare DateWithTimezone with other than 3 parameters");
    }

    // Only elements 0 and 2 are read; the offset at index 1 is not used, because the zone id alone
    // rebuilds the zone.
    this.date = (Integer) parameter[0];
    this.tz = ImmutableTimeZone.getTimeZoneOrGMT((String) parameter[2]);
  }

  /**
   * Builds a value from a list of named fields, each given as {name, value, ...}.
   */
  public DateWithTimezone(ArrayList<Object[]> parameter) {
    if (parameter == null) {
      throw new NullPointerException("Cannot declare DateWithTimezone with null parameter");
    }

    int date = Integer.MIN_VALUE;
    String tz = null;

    // Every field must have exactly three elements, with the name at index 0 and the value at
    // index 1; names other than "timeZone" and "date" are skipped. If no "date" field appears, the
    // date stays Integer.MIN_VALUE and the result is null.
    for (Object[] field : parameter) {
      if (field.length == 3) {
        String fieldName = (String) field[0];
        if ("timeZone".equals(fieldName)) {
          tz = (String) field[1];
        } else if ("date".equals(fieldName)) {
          date = (Integer) field[1];
        }
      } else {
        throw new IllegalArgumentException("The input array is not in the correct format.");
      }
    }

    this.date = date;
    this.tz = ImmutableTimeZone.getTimeZoneOrGMT(tz);
  }

  @Override
  public boolean isNull() {
    return this.date == Integer.MIN_VALUE;
  }

  /**
   * Both fields are final, so the shallow copy from Object.clone shares the immutable zone; the
   * class implements Cloneable, which keeps the catch branch from running.
   */
  @Override
  public DateWithTimezone clone() {
    try {
      return (DateWithTimezone) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  public int getDate() {
    return date;
  }

  @Override
  public int getMinutesOffset() {
    return tz.getRawOffset();
  }

  @Override
  public TimeZone getTimeZone() {
    return tz;
  }

  @Override
  public Object asParameter() {
    return new Object[] {
            this.date,
            this.getMinutesOffset(),
            this.getTimeZone().getID(),
    };
  }

  //
  // Number Methods
  //
  @Override
  public double doubleValue() {
    // Integer.MIN_VALUE is the null marker, so it maps to NaN; Integer.MAX_VALUE and
    // -Integer.MAX_VALUE map to the infinities, and any other date converts exactly, e.g. 19000
    // gives 19000.0.
    if(Integer.MIN_VALUE == date) {
      return Double.NaN;
    }

    if(Integer.MAX_VALUE == date) {
      return Double.POSITIVE_INFINITY;
    }

    if(-Integer.MAX_VALUE == date) {
      return Double.NEGATIVE_INFINITY;
    }

    return date;
  }

  @Override
  public float floatValue() {
    if(Integer.MIN_VALUE == date) {
      return Float.NaN;
    }

    if(Integer.MAX_VALUE == date) {
      return Float.POSITIVE_INFINITY;
    }

    if(-Integer.MAX_VALUE == date) {
      return Float.NEGATIVE_INFINITY;
    }

    return date;
  }

  @Override
  public int intValue() {
    return date;
  }

  @Override
  public long longValue() {
    return date;
  }

  @Override
  public String toString() {
    return toString(DefaultSession.getDefaultSession());
  }

  public String toString(Session session) {
    return Data.toString(Type.DATE_WITH_TZ, this, session);
  }

  @Override
  public int hashCode() {
    // A null instance always hashes with GMT, so null instances with different zones get the same
    // hash, as equals requires.
    return new PortableHashCodeBuilder()
      .append(this.date)
      .append(this.isNull() ? ImmutableTimeZone.GMT : this.tz)
      .hashCode();
  }

  @Override
  public boolean equals(Object o) {
    try {
      // A Java null counts as equal to a null-marked instance, so NULL.equals(null) is true.
      if (o == null) {
        return this.isNull();
      }

      if (!(o instanceof DateWithTimezone)) {
        return false;
      }

      DateWithTimezone other = (DateWithTimezone) o;

      if (this.isNull()) {
        return other.isNull();
      }

      if (this.date != other.date) {
        return false;
      }

      return this.tz == other.tz || (this.tz != null && this.tz.equals(other.tz));
    } catch (Exception e) {
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver()
              .observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in DateWithTimezone.equals");
      return false;
    }
  }

  @Override
  public int compareTo(DateWithTimezone o) {
    if (this.equals(o)) {
      return 0;
    }

    // Only the date is compared from here on, so two non-null values with the same date but
    // different zones give 0. The null marker is the smallest int and so sorts before every real
    // date.
    if (this.date < o.date) {
      return -1;
    } else if (this.date > o.date) {
      return 1;
    } else {
      return 0;
    }
  }
}
