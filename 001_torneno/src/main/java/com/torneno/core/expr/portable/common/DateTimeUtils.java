/*
 * Converts between Java millisecond times and K values: fractional days offset by K_EPOCH_DATE for
 * timestamps, whole days for dates, and milliseconds within the day for times. Conversions from
 * timestamps and dates into K pass the day value to WarningDetection.date, which records an
 * out-of-range warning only while detection is on. Null inputs map to NaN or Integer.MIN_VALUE.
 */
package com.torneno.core.expr.portable.common;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

public final class DateTimeUtils {
	public static final int K_EPOCH_DATE = 23741;

	public final static long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

	private DateTimeUtils() {
  }

	public static Time toTime(Timestamp dateTime) {
	  long gmtTime = dateTime.getTime();
	  return new Time(normalizeTime(gmtTime));
	}

	public static int normalizeTime(long time) {
    // positive 'time' can never overflow/underflow an 'int' via '(int)'
    long nTime = time % MILLIS_PER_DAY;
    // A negative remainder is shifted into range, so -1 becomes 86399999.
    return (int)(nTime < 0 ? nTime + MILLIS_PER_DAY : nTime);
	}

	public static long normalizeDate(long date) {
    //  avoid overflow if already at midnight so rounding would be no-op
    if (date % MILLIS_PER_DAY == 0)
      return date;
    // Integer division truncates toward zero, so taking off a day first makes it floor: -1 becomes
    // -86400000.
    if (date < 0)
      date -= MILLIS_PER_DAY;
    return (date / MILLIS_PER_DAY) * MILLIS_PER_DAY;
	}

	public static long roundToHundredthMillisecond(long time) {
		long thousandths = Math.abs(time % 10);
		if (thousandths == 0)
			return time;
		long truncated = (time / 10) * 10;
		// Rounds to a multiple of 10 with ties going up: 1235 gives 1240, and -1235 gives -1230.
		if (time > 0 && thousandths >= 5)
			return truncated + 10;
		if (time < 0 && thousandths > 5)
			return truncated - 10;
		return truncated;
	}

	/**
	 * @deprecated please use toJavaTimestamp(double)
	 */
	@Deprecated
	final public static Timestamp toJavaTimestamp(Double kTimestamp){
		return kTimestamp.isNaN() ? (null) : (new Timestamp(toJavaTimestamp(kTimestamp.doubleValue())));
	}

  /**
   * @deprecated please use {@link #toJavaUnroundedTimestamp(double)} which doesn't round to the hundredth millisecond
   */
	@Deprecated
  final public static long toJavaTimestamp(double kTimestamp) {
    return roundToHundredthMillisecond((long) ((double) MILLIS_PER_DAY * (kTimestamp + K_EPOCH_DATE)));
  }

	final public static Timestamp toJavaUnroundedTimestamp(double kTimestamp) {
    // Unlike the deprecated form, the cast's truncation toward zero is kept with no rounding step.
    return new Timestamp((long) ((double) MILLIS_PER_DAY * (kTimestamp + K_EPOCH_DATE)));
  }


	private static final Double NULL_DOUBLE = Double.NaN;

	final public static Double toKTimestamp(Timestamp o) {
		if (o==null) {
			return NULL_DOUBLE;
		}
		double ts = toKTimestamp(o.getTime());
		WarningDetection.date(ts);
		return ts;
	}

  final public static double toKTimestamp(long javaTimestamp) {
    // Epoch millisecond 0 gives -23741.0, and 43200000 gives -23740.5.
    return javaTimestamp / (double) MILLIS_PER_DAY - K_EPOCH_DATE;
  }

	final public static int toKTime(long msSince1970){
		return normalizeTime(msSince1970);
	}
	final public static Integer toKTime(Time o){
		return (o==null)?Integer.MIN_VALUE:DateTimeUtils.toKTime(o.getTime());
	}
	final public static int toKDate(long msSince1970){
		double ts = toKTimestamp(msSince1970);
		WarningDetection.date(ts);
		ts = Math.floor(ts);
		// Clamping to Integer.MIN_VALUE+1 keeps the null result of the Date overload apart from
		// any real date.
		if (ts<=Integer.MIN_VALUE){
			return Integer.MIN_VALUE+1;
		}else if (ts >=Integer.MAX_VALUE){
			return Integer.MAX_VALUE;
		}else{
			return (int)ts;
		}
	}
	final public static Integer toKDate(Date o){
		if (o==null){
			return Integer.MIN_VALUE;
		}
		return toKDate(o.getTime());
	}
}
