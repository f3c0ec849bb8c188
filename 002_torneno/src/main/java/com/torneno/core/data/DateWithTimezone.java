/*
 * Stores a date as a final int paired with a final time zone and exposes it as a Number, so the
 * raw date int can be used in numeric code. Integer.MIN_VALUE in the date field marks the null
 * value, and NULL holds that state with GMT. The constructors build from an int, from a Date
 * converted through Cast.toKDate, from a three-element parameter array or from a list of named
 * fields, and zone names are resolved through TimeZoneUtils.getTimeZoneOrGMT. asParameter produces
 * the same three-element shape that the Object[] constructor reads back, and equality, hashing and
 * ordering rest on the date and zone fields.
 */
package com.torneno.core.data;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.util.TimeZoneUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public final class DateWithTimezone extends Number implements CoreData, Comparable<DateWithTimezone>, TimezoneContainer, Cloneable,
    Serializable, Nullable, Constants {

  static final long serialVersionUID = 1L;

  private final int date;
  private final TimeZone tz;

  public static final DateWithTimezone NULL = new DateWithTimezone();

  /**
   * Builds the null value: isNull reports true because the date is the Integer.MIN_VALUE sentinel.
   */
  public DateWithTimezone() {
    date = Integer.MIN_VALUE;
    tz = TimeZoneUtils.GMT;
  }

  public DateWithTimezone(int date) {
    this.date = date;
    this.tz = TimeZoneUtils.GMT;
  }

  public DateWithTimezone(int date, TimeZone tz) {
    this.date = date;
    this.tz = tz;
  }

  public DateWithTimezone(int date, String tz) {
    this(date, TimeZoneUtils.getTimeZoneOrGMT(tz));
  }

  public DateWithTimezone(Date date, TimeZone tz) {
    this(Cast.toKDate(date), tz);
  }

  public DateWithTimezone(Date date, String tz) {
    this(Cast.toKDate(date), TimeZoneUtils.getTimeZoneOrGMT(tz));
  }

  /**
   * Reads the shape that asParameter writes: element 0 must be an Integer date and element 2 a
   * zone ID String, while element 1, the offset, is ignored.
   */
  public DateWithTimezone(Object[] parameter) {
    if (parameter == null) {
      throw new NullPointerException("Cannot declare DateWithTimezone with null parameter");
    }
    if (parameter.length != 3) {
      throw new IllegalArgumentException("Cannot declare DateWithTimezone with other than 3 parameters");
    }
    this.date = (Integer) parameter[0];
    this.tz = TimeZoneUtils.getTimeZoneOrGMT((String) parameter[2]);
  }

  /**
   * Each entry must be a three-element array whose element 0 is the field name and element 1 its
   * value. Names other than timeZone and date are skipped, so a list without date yields the null
   * value, and a list without timeZone passes a null name to getTimeZoneOrGMT.
   */
  public DateWithTimezone(ArrayList<Object[]> parameter) {
    if (parameter == null) {
      throw new NullPointerException("Cannot declare DateWithTimezone with null parameter");
    }
    int date = Integer.MIN_VALUE;
    String tz = null;
    for (Object[] field : parameter) {
      if (field.length == 3) {
        final String fieldName = (String) field[0];
        if (fieldName.equals("timeZone")) {
          tz = (String) field[1];
        } else if (fieldName.equals("date")) {
          date = (Integer) field[1];
        }
      } else {
        throw new IllegalArgumentException("The input array is not in the correct format.");
      }
    }
    this.date = date;
    this.tz = TimeZoneUtils.getTimeZoneOrGMT(tz);
  }

  @Override
  public boolean isNull() {
    return date == Integer.MIN_VALUE;
  }

  @Override
  public DateWithTimezone clone() {
    try {
      // Both fields are final, so the shallow copy from Object.clone shares the same TimeZone
      // instance.
      return (DateWithTimezone) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError();
    }
  }

  public int getDate() {
    return date;
  }

  /**
   * Returns the raw offset of the timezone from UTC, as given by {@link TimeZone#getRawOffset()}.
   */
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
    return new Object[] { date, getMinutesOffset(), getTimeZone().getID() };
  }

  @Override
  public double doubleValue() {
    // Maps sentinel dates to special doubles: Integer.MIN_VALUE (null) becomes NaN,
    // Integer.MAX_VALUE becomes positive infinity and -Integer.MAX_VALUE becomes negative
    // infinity. Every other date is returned unchanged, so 100 gives 100.0.
    if (Integer.MIN_VALUE == date) {
      return Double.NaN;
    }
    if (Integer.MAX_VALUE == date) {
      return Double.POSITIVE_INFINITY;
    }
    if (-Integer.MAX_VALUE == date) {
      return Double.NEGATIVE_INFINITY;
    }
    return date;
  }

  @Override
  public float floatValue() {
    // Uses the same sentinel mapping as doubleValue, with the float constants.
    if (Integer.MIN_VALUE == date) {
      return Float.NaN;
    }
    if (Integer.MAX_VALUE == date) {
      return Float.POSITIVE_INFINITY;
    }
    if (-Integer.MAX_VALUE == date) {
      return Float.NEGATIVE_INFINITY;
    }
    return date;
  }

  @Override
  public int intValue() {
    // Unlike doubleValue and floatValue, there is no sentinel mapping here, so the null value
    // gives Integer.MIN_VALUE.
    return date;
  }

  @Override
  public long longValue() {
    return date;
  }

  @Override
  public String toString() {
    // Formats through the shared default session, so the output uses its fixed locale and time
    // zone rather than a caller's session.
    return toString(DefaultSession.getDefaultSession());
  }

  public String toString(Session session) {
    return Data.toString(Type.DATE_WITH_TZ, this, session);
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(date).append(tz).hashCode();
  }

  @Override
  public boolean equals(Object o) {
    try {
      // A null argument counts as equal to the null date, so NULL.equals(null) is true.
      if (o == null) {
        return isNull();
      }

      if (!(o instanceof DateWithTimezone)) {
        return false;
      }
      DateWithTimezone other = (DateWithTimezone) o;

      // Two null dates are equal whatever their zones are.
      if (isNull()) {
        return other.isNull();
      }

      EqualsBuilder eb = new EqualsBuilder();
      eb.append(this.date, other.date);
      eb.append(this.tz, other.tz);

      if (!eb.isEquals()) {
        return (isNull() && other.isNull());
      }

      return eb.isEquals();
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public int compareTo(DateWithTimezone o) {
    // Checking equals first makes two null dates compare as 0, and makes a null argument give 0
    // when this date is null; otherwise a null argument fails the instanceof test and gives -1.
    if (equals(o)) {
      return 0;
    }
    if (!(o instanceof DateWithTimezone)) {
      return -1;
    }

    // Only the date field is ordered, so date 5 in GMT against date 5 in another zone gives 0, and
    // date 4 against date 5 gives -1.
    if (date < o.date) {
      return -1;
    } else if (date > o.date) {
      return 1;
    } else {
      return 0;
    }
  }
}
