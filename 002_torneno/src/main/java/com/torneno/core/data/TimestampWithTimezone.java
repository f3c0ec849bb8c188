package com.torneno.core.data;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.util.TimeZoneUtils;
import com.torneno.core.expr.portable.common.Tolerance;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Immutable timestamp paired with a timezone. Both fields are final, so clone is a shallow copy
 * that shares the same TimeZone instance.
 */
public final class TimestampWithTimezone extends Number
        implements CoreData, Comparable<TimestampWithTimezone>, TimezoneContainer, Cloneable, Serializable, Nullable, Constants {
  static final long serialVersionUID = 1L;
  /**The timestamp, represented as a double (GMT is assumed if no timezone is specified).
   */
  private final double ts;
  private final TimeZone tz;

  /**
   * A NULL TimestampWithTimezone is no Date in GMT.  This is defined to be the same as the Java constant Double.NaN.
   */
  public static final TimestampWithTimezone NULL = new TimestampWithTimezone();

  /**
   * The default constructor creates an "null" timestamp - equivalent to Double.NaN (Not A Number).
   * <p>
   * The timezone is always GMT ({@link TimeZoneUtils#GMT}.
   */
  public TimestampWithTimezone() {
    this(Double.NaN);
  }

  /**
   * Create a TimestampWithTimezone instance with no timezone offset (i.e. GMT/UTC)
   */
  public TimestampWithTimezone(double ts) {
    this.ts = ts;
    this.tz = TimeZoneUtils.GMT;
  }

  /**
   * Create a TimestampWithTimezone instance with a specified timezone offset
   */
  public TimestampWithTimezone(double ts, TimeZone tz) {
    this.ts = ts;
    this.tz = tz;
  }

  /**
   * Create a TimestampWithTimezone instance with a specified timezone offset (or GMT if invalid)
   */
  public TimestampWithTimezone(double ts, String tz) {
    this(ts, TimeZoneUtils.getTimeZoneOrGMT(tz));
  }

  /**
   * Create a TimestampWithTimezone instance from a Date with timezone offset
   */
  public TimestampWithTimezone(Date ts, TimeZone tz) {
    this(Cast.toKTimestamp(ts), tz);
  }

  /**
   * Create a TimestampWithTimezone instance from a Date with timezone offset
   */
  public TimestampWithTimezone(Date ts, String tz) {
    this(Cast.toKTimestamp(ts), TimeZoneUtils.getTimeZoneOrGMT(tz));
  }

  /**
   * Parses the parameter form: timestamp, offset, timezone id.
   */
  public TimestampWithTimezone(Object[] parameter) {
    if (parameter == null) {
      throw new NullPointerException("Cannot declare TimestampWithTimezone with null parameter");
    }
    if (parameter.length != 3) {
      throw new IllegalArgumentException("Cannot declare TimestampWithTimezone with other than 3 parameters");
    }
    // Throws ClassCastException if the first element is not a Double, and fails on unboxing if it
    // is null.
    this.ts = (Double) parameter[0];
    // parameter[1] ignored.  Timezone will know its own offset for timestamp
    this.tz = TimeZoneUtils.getTimeZoneOrGMT((String) parameter[2]);
  }

  /**
   * Parses a list of named fields (name, value, ...).
   */
  public TimestampWithTimezone(ArrayList<Object[]> parameter) {
    if (parameter == null) {
      throw new NullPointerException("Cannot declare TimestampWithTimezone with null parameter");
    }
    double ts = Double.NaN;
    String tz = null;
    // Fields named other than timeZone and timestamp are skipped, and a repeated name keeps its
    // last value. A missing timestamp leaves the result null (NaN).
    for (Object[] field : parameter) {
      if (field.length != 3) {
        throw new IllegalArgumentException("The input array is not in the correct format.");
      }
      String fieldName = (String) field[0];
      if (fieldName.equals("timeZone")) {
        tz = (String) field[1];
      } else if (fieldName.equals("timestamp")) {
        ts = (Double) field[1];
      }
    }
    this.ts = ts;
    // null interpreted as GMT
    this.tz = TimeZoneUtils.getTimeZoneOrGMT(tz);
  }

  @Override
  public TimestampWithTimezone clone() {
    try {
      return (TimestampWithTimezone) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(); // Will never happen
    }
  }

  @Override
  public boolean isNull() {
    // NaN is the only null marker; infinities count as non-null.
    return Double.isNaN(ts);
  }

  public double getTimestamp() {
    return ts;
  }

  @Override
  public int getMinutesOffset() {
    // a "property" of the timezone - not a property of the timestamp
    return tz.getRawOffset();
  }

  @Override
  public TimeZone getTimeZone() {
    return tz;
  }

  @Override
  public Object asParameter() {
    // Not using a traditional struct here.
    // The representation is Timestamp, Offset, TimeZone
    return new Object[] { ts, getMinutesOffset(), getTimeZone().getID() };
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
    // NaN maps to Integer.MIN_VALUE, so negative infinity maps to -Integer.MAX_VALUE (MIN_VALUE +
    // 1) to stay distinct from null.
    if (Double.isNaN(ts)) {
      return Integer.MIN_VALUE;
    } else if (ts == Double.POSITIVE_INFINITY) {
      return Integer.MAX_VALUE;
    } else if (ts == Double.NEGATIVE_INFINITY) {
      return -Integer.MAX_VALUE;
    } else {
      // Finite values truncate toward zero, so 2.9 gives 2 and -2.9 gives -2. Values out of int
      // range clamp under Java narrowing rules.
      return (int) ts;
    }
  }

  @Override
  public long longValue() {
    // Same mapping as intValue: NaN gives Long.MIN_VALUE, and negative infinity gives one above
    // it.
    if (Double.isNaN(ts)) {
      return Long.MIN_VALUE;
    } else if (ts == Double.POSITIVE_INFINITY) {
      return Long.MAX_VALUE;
    } else if (ts == Double.NEGATIVE_INFINITY) {
      return -Long.MAX_VALUE;
    } else {
      return (long) ts;
    }
  }

  @Override
  public String toString() {
    // Formats with the default session.
    return toString(DefaultSession.getDefaultSession());
  }

  public String toString(Session session) {
    return Data.toString(Type.TIMESTAMP_WITH_TZ, this, session);
  }

  @Override
  public int hashCode() {
    // A null timezone gets a fixed hash so that hashing never throws.
    if (tz == null) {
      return 1684171825;
    }
    // The hash uses only the timezone. Timestamps that equals treats as equal under tolerance must
    // hash alike, and hashing ts would break that.
    return tz.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    try {
      if (o == null) {
        // A null argument is equal only when this is the null timestamp.
        return isNull();
      }
      if (!(o instanceof TimestampWithTimezone)) {
        return false;
      }
      TimestampWithTimezone other = (TimestampWithTimezone) o;
      // Different timezones are never equal, even for the same ts.
      if (!Objects.equal(this.tz, other.tz)) {
        return false;
      }
      return Tolerance.doubleEquals(ts, other.ts);
    } catch (Exception e) {
      // Any failure during the comparison counts as not equal.
      return false;
    }
  }

  @Override
  public int compareTo(TimestampWithTimezone o) {
    // Values within tolerance compare as 0 before the strict ordering below.
    if (equals(o)) {
      return 0;
    }
    // Only a null argument that this is not equal to reaches this check, and it is ordered after
    // this value.
    if (!(o instanceof TimestampWithTimezone)) {
      return -1;
    }
    // Ordering looks only at ts, so two different timezones with the same ts compare as 0. A NaN
    // on either side also falls through to 0.
    if (this.ts < o.ts) {
      return -1;
    }
    if (this.ts > o.ts) {
      return 1;
    }
    return 0;
  }

}
