/*
 * Wraps a timestamp held as a double together with a time zone and exposes it as a Number, with
 * NaN standing for the null value (see NULL and isNull). Constructors accept a double, a Date
 * converted through Cast.toKTimestamp, a zone object, or a zone ID resolved by
 * ImmutableTimeZone.getTimeZoneOrGMT. They also accept the array shape produced by asParameter and
 * a list of named fields. Equality needs identical zones and timestamps equal under
 * Tolerance.doubleEquals, so hashCode uses only the zone. structuralHashCode hashes both fields
 * exactly and caches the result.
 */
package com.torneno.core.data;

import com.torneno.core.Data;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.util.ImmutableTimeZone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public final class TimestampWithTimezone extends Number implements CoreData, Comparable<TimestampWithTimezone>, TimezoneContainer, Cloneable, Serializable, Nullable {

  static final long serialVersionUID = 1L;
  private final double ts;
  private final ImmutableTimeZone tz;
  /**
   * Cached by structuralHashCode; not final because it is filled on first use rather than in a
   * constructor.
   */
  private int structuralHashCode;
  private boolean structuralHashCodeComputed;

  public static final TimestampWithTimezone NULL = new TimestampWithTimezone();

  /**
   * Represents the &ldquo;null&rdquo; value of this type.
   */
  public TimestampWithTimezone() {
    this(Double.NaN);
  }

  /**
   * Without a zone the timestamp is tied to GMT.
   */
  public TimestampWithTimezone(final double ts) {
    this.ts = ts;
    this.tz = ImmutableTimeZone.GMT;
  }

  public TimestampWithTimezone(final double ts, final TimeZone tz) {
    this.ts = ts;
    this.tz = ImmutableTimeZone.of(tz);
  }

  public TimestampWithTimezone(final double ts, final String tz) {
    this(ts, ImmutableTimeZone.getTimeZoneOrGMT(tz));
  }

  public TimestampWithTimezone(final Date ts, final TimeZone tz) {
    this(Cast.toKTimestamp(ts), tz);
  }

  public TimestampWithTimezone(final Date ts, final String tz) {
    this(Cast.toKTimestamp(ts), ImmutableTimeZone.getTimeZoneOrGMT(tz));
  }

  /**
   * Reads index 0 as the Double timestamp and index 2 as the zone ID, matching the layout of
   * asParameter. Index 1, the offset, is not read. A non-Double or non-String element throws
   * ClassCastException.
   */
  public TimestampWithTimezone(Object[] parameter) {
    if (parameter == null) {
      throw new NullPointerException("Cannot declare TimestampWithTimezone with null parameter");
    }
    if (parameter.length != 3) {
      throw new IllegalArgumentException("Cannot declare TimestampWithTimezone with other than 3 parameters");
    }
    this.ts = (Double)parameter[0];
    this.tz = ImmutableTimeZone.getTimeZoneOrGMT((String)parameter[2]);
  }

  public TimestampWithTimezone(ArrayList<Object[]> parameter) {
    if (parameter == null) {
      throw new NullPointerException("Cannot declare TimestampWithTimezone with null parameter");
    }

    // Fields missing from the list keep these defaults: a NaN timestamp, which makes the value
    // null, and a null zone ID handed to getTimeZoneOrGMT. If a field name repeats, the last entry
    // wins.
    double ts = Double.NaN;
    String tz = null;
    for (Object[] field : parameter) {
      if (field.length == 3) { // Each entry has three elements: the field name first, its value second
        String fieldName = (String) field[0];
        if ("timeZone".equals(fieldName)) {
          tz = (String) field[1];
        } else if ("timestamp".equals(fieldName)) {
          ts = (Double) field[1];
        }
      } else {
        throw new IllegalArgumentException("The input array is not in the correct format.");
      }
    }
    this.ts = ts;
    this.tz = ImmutableTimeZone.getTimeZoneOrGMT(tz);
  }

  @Override
  public TimestampWithTimezone clone() {
    try {
      // The cached structural hash is copied along with ts and tz, which stays correct because
      // neither field changes after construction.
      return (TimestampWithTimezone)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  @Override
  public boolean isNull() {
    return Double.isNaN(ts);
  }

  public double getTimestamp() {
    return ts;
  }

  @Override
  public int getMinutesOffset() {
    return tz.getRawOffset();
  }

  @Override
  public TimeZone getTimeZone() {
    return tz;
  }

  /**
   * Method to build the array passed to the constructor above.
   */
  @Override
  public Object asParameter() {
    return new Object[] {ts, getMinutesOffset(), getTimeZone().getID()};
  }

  @Override
  public double doubleValue() {
    return ts;
  }

  @Override
  public float floatValue() {
    return (float) ts;
  }

  @Override
  public int intValue() {
    // Special values are clamped: NaN (null) maps to Integer.MIN_VALUE, positive infinity to
    // Integer.MAX_VALUE and negative infinity to -Integer.MAX_VALUE. Finite values are cast, so
    // 1.9e12 saturates to Integer.MAX_VALUE.
    if (Double.isNaN(ts)) {
      return Integer.MIN_VALUE;
    }
    if (ts == Double.POSITIVE_INFINITY) {
      return Integer.MAX_VALUE;
    }
    if (ts == Double.NEGATIVE_INFINITY) {
      return -Integer.MAX_VALUE;
    }
    return (int)ts;
  }

  @Override
  public long longValue() {
    if (Double.isNaN(ts)) {
      return Long.MIN_VALUE;
    }
    if (ts == Double.POSITIVE_INFINITY) {
      return Long.MAX_VALUE;
    }
    if (ts == Double.NEGATIVE_INFINITY) {
      return -Long.MAX_VALUE;
    }
    return (long)ts;
  }

  @Override
  public String toString() {
    return toString(DefaultSession.getDefaultSession());
  }

  public String toString(Session session) {
    return Data.toString(Type.TIMESTAMP_WITH_TZ, this, session);
  }

  @Override
  public int hashCode() {
    if (tz == null) {
      return 1684171825;
    }
    return tz.hashCode(); // equals compares timestamps with a tolerance, so only the time zone is hashed
  }

  /**
   * Computes the structural hash once and caches it.
   */
  public int structuralHashCode() {
    if (!structuralHashCodeComputed) {
      structuralHashCode = Objects.hash(tz, ts);
      structuralHashCodeComputed = true;
    }
    return structuralHashCode;
  }

  @Override
  public boolean equals(Object o) {
    try {
      if (o == null) {
        // A null argument counts as equal when this value is the NaN null, so NULL.equals(null) is
        // true.
        return isNull();
      }
      if (!(o instanceof TimestampWithTimezone)) {
        return false;
      }
      TimestampWithTimezone other = (TimestampWithTimezone)o;
      if (!Objects.equals(this.tz, other.tz)) {
        return false;
      }
      return Tolerance.doubleEquals(this.ts, other.ts);
    } catch (Exception e) {
      // Any exception during comparison is reported to the expressions monitor as a generic
      // illegal state and treated as not equal.
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver()
          .observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in TimestampWithTimezone.equals");
      return false;
    }
  }

  @Override
  public int compareTo(TimestampWithTimezone o) {
    // Values equal under the tolerance compare as 0 first. Otherwise the raw timestamps are
    // ordered with Double.compare, so values with different zones but the same timestamp also give
    // 0.
    if (equals(o)) {
      return 0;
    }
    return Double.compare(ts, o.ts);
  }

}
