package com.torneno.core.expr.portable.environment;

import com.google.j2objc.annotations.ObjectiveCName;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Converts between Um al-Qura Hijri dates and Gregorian dates using HIJRI_YEAR_INFO, one row per
 * Hijri year starting at 1318. Dates outside the table are rejected or fall back to arithmetic
 * rules.
 */
final public class UmAlQuraCalendarHelper extends IslamicCalendarHelper {

  // Helper class to convert date between Hijri and Gregorian

  public static final int MIN_JDN = 2415170;

  public static final int MAX_JDN = 2462267;

  /**
   * 86,400,000 ms; the result fits in an int.
   */
  final static int MILLI_SECOND_IN_A_DAY = 1000 * 60 * 60 * 24;

  /**
   * Array to provide easy lookup for number of days in a Gregorian month.
   */
  static final short[] GMONTH = {31, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31, 31};

  // hijri year structure: Assumption: hijri year begins at Islamic month Muharram and not at Shawal.
  // Year starts from 1 Muharram of that year and ends at 29/30 Dhu-Al-Hijjah of that year
  // 1 Muharram of a year is the day after the previous year's 29/30 Dhu-Al-Hijjah
  //
  // Each entry holds a bitmask of month lengths (bit i set means month i has 30 days, otherwise 29)
  // and the epoch milliseconds at the start of that year. Index 0 is year 1318.
  static final long[][] HIJRI_YEAR_INFO = {
          {746, -2198707200000L},
          {1769, -2168121600000L},
          {3794, -2137449600000L},
          {3748, -2106777600000L},
          {3402, -2076192000000L},
          {2710, -2045606400000L},
          {1334, -2015020800000L},
          {2741, -1984435200000L},
          {3498, -1953763200000L},
          {2980, -1923091200000L},
          {2889, -1892505600000L},
          {2707, -1861920000000L},
          {1323, -1831334400000L},
          {2647, -1800748800000L},
          {1206, -1770076800000L},
          {2741, -1739491200000L},
          {1450, -1708819200000L},
          {3413, -1678233600000L},
          {3370, -1647561600000L},
          {2646, -1616976000000L},
          {1198, -1586390400000L},
          {2397, -1555804800000L},
          {748, -1525132800000L},
          {1749, -1494547200000L},
          {1706, -1463875200000L},
          {1365, -1433289600000L},
          {1195, -1402704000000L},
          {2395, -1372118400000L},
          {698, -1341446400000L},
          {1397, -1310860800000L},
          {2994, -1280188800000L},
          {1892, -1249516800000L},
          {1865, -1218931200000L},
          {1621, -1188345600000L},
          {683, -1157760000000L},
          {1371, -1127174400000L},
          {2778, -1096502400000L},
          {1748, -1065830400000L},
          {3785, -1035244800000L},
          {3474, -1004572800000L},
          {3365, -973987200000L},
          {2637, -943401600000L},
          {685, -912816000000L},
          {1389, -882230400000L},
          {2922, -851558400000L},
          {2898, -820886400000L},
          {2725, -790300800000L},
          {2635, -759715200000L},
          {1175, -729129600000L},
          {2359, -698544000000L},
          {694, -667872000000L},
          {1397, -637286400000L},
          {3434, -606614400000L},
          {3410, -575942400000L},
          {2710, -545356800000L},
          {2349, -514771200000L},
          {605, -484185600000L},
          {1245, -453600000000L},
          {2778, -422928000000L},
          {1492, -392256000000L},
          {3497, -361670400000L},
          {3410, -330998400000L},
          {2730, -300412800000L},
          {1238, -269827200000L},
          {2486, -239241600000L},
          {884, -208569600000L},
          {1897, -177984000000L},
          {1874, -147312000000L},
          {1701, -116726400000L},
          {1355, -86140800000L},
          {2731, -55555200000L},
          {1370, -24883200000L},
          {2773, 5702400000L},
          {3538, 36374400000L},
          {3492, 67046400000L},
          {3401, 97632000000L},
          {2709, 128217600000L},
          {1325, 158803200000L},
          {2653, 189388800000L},
          {1370, 220060800000L},
          {2773, 250646400000L},
          {1706, 281318400000L},
          {1685, 311904000000L},
          {1323, 342489600000L},
          {2647, 373075200000L},
          {1198, 403747200000L},
          {2422, 434332800000L},
          {1388, 465004800000L},
          {2901, 495590400000L},
          {2730, 526262400000L},
          {2645, 556848000000L},
          {1197, 587433600000L},
          {2397, 618019200000L},
          {730, 648691200000L},
          {1497, 679276800000L},
          {3506, 709948800000L},
          {2980, 740620800000L},
          {2890, 771206400000L},
          {2645, 801792000000L},
          {693, 832377600000L},
          {1397, 862963200000L},
          {2922, 893635200000L},
          {3026, 924307200000L},
          {3012, 954979200000L},
          {2953, 985564800000L},
          {2709, 1016150400000L},
          {1325, 1046736000000L},
          {1453, 1077321600000L},
          {2922, 1107993600000L},
          {1748, 1138665600000L},
          {3529, 1169251200000L},
          {3474, 1199923200000L},
          {2726, 1230508800000L},
          {2390, 1261094400000L},
          {686, 1291680000000L},
          {1389, 1322265600000L},
          {874, 1352937600000L},
          {2901, 1383523200000L},
          {2730, 1414195200000L},
          {2381, 1444780800000L},
          {1181, 1475366400000L},
          {2397, 1505952000000L},
          {698, 1536624000000L},
          {1461, 1567209600000L},
          {1450, 1597881600000L},
          {3413, 1628467200000L},
          {2714, 1659139200000L},
          {2350, 1689724800000L},
          {622, 1720310400000L},
          {1373, 1750896000000L},
          {2778, 1781568000000L},
          {1748, 1812240000000L},
          {1701, 1842825600000L},
          {0, 1873411200000L}  // end of the supported range
  };

  /**
   * Equals the start of the first table row (1 Muharram 1318), so the year scan never moves before
   * index 0.
   */
  final static long MIN_DATE = -2198707200000L;

  /**
   * One millisecond before the last row's start. The year scan therefore always stops inside the
   * table, and the last row (mask 0) is never returned as a year.
   */
  final static long MAX_DATE = 1873411199999L;

  static final int MIN_CALENDAR_YEAR = 1318;

  static final int MAX_CALENDAR_YEAR = 1450;

  /* Total # of months in a year. Hijri months are lunar months. No leap years. */
  private static final int TOTAL_MONTHS_IN_YEAR = 12;

  private static final int DHU_AL_HIJJAH = 11;


  /* Constructor not used */
  private UmAlQuraCalendarHelper() {}

  /*Return the ticks value of the given Java Date*/
  public static long toTicks(Date inputDate) {
    // getTimezoneOffset is in minutes, positive west of UTC, and uses the JVM default zone. Under
    // UTC+3 it returns -180, so 10,800,000 ms are added. The result is local wall-clock time read
    // as if it were UTC.
    return inputDate.getTime() - (inputDate.getTimezoneOffset() * 60 * 1000L);
  }

  /**
   * Returns {@link UmAlQuraDateParts} representing ummAlQura day, month and year corresponding to the input Gregorian date.
   * Function maps the Gregorian date to the ummAlQura date based on the constructed year info array.
   *
   * @param gdate Gregorian {@link Date} whose corresponding ummAlQura date is required.
   * @return ummAlQura Date representing A.H day, month and year for the input gregorian date.
   */
  @ObjectiveCName("convertGregorianDateToHijri:")
  public static UmAlQuraDateParts convertGregorianToHijri(Date gdate) {
    // Table starts are UTC midnights, so a date maps to the Hijri day of its local calendar date.
    long ticks = toTicks(gdate);

    //sanity check
    if (ticks < MIN_DATE || ticks > MAX_DATE) {

      // Callers must handle null for dates outside the table range.
      return null;
    }

    int hyear = 0, hmonth = 1, hday = 0;

    // Stops at the first year start that is not earlier than ticks.
    while (ticks > HIJRI_YEAR_INFO[hyear][1]) {
      hyear++;
    }

    // case for when the ticks exactly matches with the calendar year start
    if (ticks != HIJRI_YEAR_INFO[hyear][1]) {
      hyear--;
    }

    long[] info = HIJRI_YEAR_INFO[hyear];
    // ticks is never before info[1], so this is a non-negative count of whole days since 1
    // Muharram.
    long days = (ticks - info[1]) / MILLI_SECOND_IN_A_DAY;
    long monthLength = info[0];
    hyear += MIN_CALENDAR_YEAR;  // index 0 in the array corresponds to year 1318
    // Bit 0 is Muharram. Mask 746 is 1011101010 in binary, so Muharram has 29 days and Safar has
    // 30.
    long daysInMonth = 29 + (monthLength & 1);
    // Consumes whole months. With days = 45 and mask 746: after Muharram (29), 16 days remain; 16
    // < 30, so the result is month 2, day 17. Months returned here are 1-based.
    while (days >= daysInMonth) {
      days -= daysInMonth;
      monthLength = monthLength >> 1;
      daysInMonth = 29 + (monthLength & 1);
      hmonth++;
    }

    hday = (int)days + 1;

    UmAlQuraDateParts dateParts = new UmAlQuraDateParts();
    dateParts.setDay(hday);
    dateParts.setMonth(hmonth);
    dateParts.setYear(hyear);

    return dateParts;

  }

  /**
   * Returns the  {@link Calendar} representing gregorian equivalent of the input ummAlQura date. The input values for ummAlQura date are the
   * day, month and year.
   *
   * @param hyear ummAlQura year
   * @param hmonth ummAlQura month
   * @param hday ummAlQura date
   * @param hour Hour of day
   * @param minute Minute of hour
   * @param seconds seconds of minute
   * @param timeZone Time zone
   * @return {@link Calendar} representing gregorian equivalent of ummAlQura date
   */

  private static Calendar convertHijriToGregorianCalendar(int hyear, int hmonth, int hday, int hour, int minute, int seconds, TimeZone timeZone) {

    // Only years 1318 through 1450 pass. An explicit AssertionError is an Error and is thrown even
    // with assertions disabled.
    if (hyear < MIN_CALENDAR_YEAR || hyear > MAX_CALENDAR_YEAR) {
      throw new AssertionError("Year is out of range");
    }

    // Months here are zero-based (0..11), unlike the 1-based month from convertGregorianToHijri.
    if (hmonth < 0 || hmonth > 11) {
      throw new AssertionError("Month is out of range");
    }

    // hday is added to the year start as an offset, so hday 0 with hmonth 0 gives 1 Muharram.
    if (hday < 0 || hday > 31) {
      throw new AssertionError("Day is out of range");
    }

    // This is a table index, not a Gregorian year.
    int gyear = hyear - MIN_CALENDAR_YEAR;

    long[] info = HIJRI_YEAR_INFO[gyear];

    Date gdate = new Date(info[1]);
    int monthLength = (int)info[0];

    //Create calendar instance as of the beginning of the Hijri year
    Calendar cal = Calendar.getInstance(timeZone);
    cal.setTime(gdate);
    // Calendar.HOUR_OF_DAY is the 24-hour field, so the AM/PM half of the year-start instant in
    // timeZone does not carry over.
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, seconds);

    //The day is added as an offset from the start of the hijri year.
    int days = hday;

    //Update calendar instance with days and months to match the hijri month and day
    for (int i = 0; i < hmonth; i++) {
      // Adds each full month before hmonth, low bit first, as in convertGregorianToHijri. With
      // mask 746 and hmonth 2, that adds 29 + 30 = 59 days.
      days += 29 + (monthLength & 1);
      monthLength = monthLength >> 1;
    }

    // Adding in timeZone keeps the wall-clock time across daylight-saving changes.
    cal.add(Calendar.DATE, days);
    return cal;

  }


  /**
   * Returns a {@link Timestamp} representing gregorian equivalent of the input umAlQura date. The input values for umAlQura date are the
   * day, month and year. Month ranges from 0 to 11 but Hour, minute and seconds ranges from normal conventions. This
   * method calls the {@link #convertHijriToGregorianCalendar} to compute the time in milliseconds.
   *
   * @param hyear ummAlQura year
   * @param hmonth ummAlQura month
   * @param hday ummAlQura date
   * @param hour Hour of day
   * @param minute Minute of hour
   * @param seconds seconds of minute
   * @param timeZone Time zone
   * @return Timestamp set to the gregorian equivalent date
   */
  public static Timestamp convertHijriToGregorianTimestamp(int hyear, int hmonth, int hday, int hour, int minute, int seconds, TimeZone timeZone) {
    // The helper never returns null; out-of-range input ends in its AssertionError.
    return new Timestamp(Objects.requireNonNull(convertHijriToGregorianCalendar(hyear, hmonth, hday, hour, minute, seconds, timeZone)).getTimeInMillis());
  }

  /**
   * Returns {@link Date} representing gregorian equivalent of the input ummAlQura date. The input values for ummAlQura date are the
   * day, month and year. Month ranges from 0 to 11 but Hour, minute and seconds ranges from normal conventions
   *
   * @param hyear
   *           ummAlQura year
   * @param hmonth
   *           ummAlQura month
   * @param hday
   *           ummAlQura date
   * @param hour
   *           Hour of day
   * @param minute
   *           Minute of hour
   * @param seconds
   *           seconds of minute
   * @param timeZone
   *           Time zone
   * @return Date set to the gregorian equivalent date
   */
  @ObjectiveCName("convertHijriToGregorianForYear:month:date:hour:minute:seconds:timeZone:")
  public static Date convertHijriToGregorian(int hyear, int hmonth, int hday, int hour, int minute, int seconds, TimeZone timeZone) {

    return Objects.requireNonNull(convertHijriToGregorianCalendar(hyear, hmonth, hday, hour, minute, seconds, timeZone)).getTime();

  }

  /**
   * month is zero-based on input and is made 1-based here. Year 1450 is the last table row with
   * month lengths; the row after it (mask 0) only marks the end of the table.
   */
  @ObjectiveCName("daysInMonthForYear:month:")
  public static int getDaysInMonth(int year, int month) {
    month++;
    // Calculation is valid only between 1318 and 1450
    if (year >= MIN_CALENDAR_YEAR && year <= MAX_CALENDAR_YEAR) {
      int index = year - MIN_CALENDAR_YEAR;
      long[] info = HIJRI_YEAR_INFO[index];
      long monthLength = info[0];
      // Tests the bit at the original zero-based month index.
      return ((monthLength & (1L << (month - 1))) == 0) ? 29 : 30;
    }
    // Outside the table range, fall back to the arithmetic rule
    int daysInMonth = 29 + (month % 2);
    // After the increment, odd months give 30 and even months give 29 before this adjustment.
    if (month == DHU_AL_HIJJAH + 1 && isLeapYear(year)) {
      daysInMonth++;
    }
    return daysInMonth;
  }

  public static int getMonthsInYear() {
    return TOTAL_MONTHS_IN_YEAR;
  }

  public static boolean isLeapYear(int year) {
    // 11 leap years in each 30-year cycle. Year 2 gives (14 + 22) % 30 = 6, so it is leap; year 1
    // gives 25, so it is not.
    return ((14 + (11 * year)) % 30) < 11;
  }

  /**
   * Returns the number of days preceding this year, since the
   * start of the epoch.
   */
  @ObjectiveCName("yearStart:")
  public static long yearStart(int year) {
    // 354 days per year plus the leap days counted before this year. Year 3 gives 708 + floor(36 /
    // 30) = 709.
    long days = (year - 1) * 354L;
    days += (long)Math.floor((3 + 11 * year) / 30.0);
    return days;
  }

  @ObjectiveCName("monthStartForYear:month:")
  public static long monthStart(int year, int month) {
    // Month lengths come from getDaysInMonth. The year offset uses the same arithmetic as
    // yearStart, not the table.
    long days = getTotalDaysToMonth(month, year);
    // Here we use the leap year algorithm
    days += (year - 1) * 354L;
    days += (long)Math.floor((3 + 11 * year) / 30.0);
    return days;
  }

  @ObjectiveCName("handleGetYearLength:")
  public static int handleGetYearLength(int extendedYear) {
    // Inside the table this is 348 plus the number of set mask bits; mask 746 has 6 set bits,
    // giving 354.
    return getTotalDaysToMonth(TOTAL_MONTHS_IN_YEAR, extendedYear);
  }

  @ObjectiveCName("totalDaysToMonth:year:")
  public static int getTotalDaysToMonth(int month, int year) {
    int totalDays = 0;
    // month is exclusive: month 0 gives 0 and month 12 gives the whole year.
    for (int monthIteration = 0; monthIteration < month; monthIteration++) {
      totalDays += getDaysInMonth(year, monthIteration);
    }
    return totalDays;
  }

}
