package com.atlassian.core.util;

/**
 * Stands in for the Atlassian core date utilities (com.atlassian.core.util.DateUtils), which no
 * registry serves: reads durations such as "2h 30m", "1w 2d" or "90" into seconds.
 */
public class DateUtils {
  public static final long SECOND_MILLIS = 1000L;
  public static final long MINUTE_MILLIS = 60L * SECOND_MILLIS;
  public static final long HOUR_MILLIS = 60L * MINUTE_MILLIS;
  public static final long DAY_MILLIS = 24L * HOUR_MILLIS;
  public static final long WEEK_MILLIS = 7L * DAY_MILLIS;

  /**
   * The units a bare number may be given in, each with its length in seconds.
   */
  public enum Duration {
    SECOND(1L),
    MINUTE(60L),
    HOUR(3600L),
    DAY(86400L),
    WEEK(604800L);

    private final long seconds;

    private Duration(long seconds) {
      this.seconds = seconds;
    }

    public long getSeconds() {
      return seconds;
    }
  }

  /**
   * The duration in seconds. Each part is a whole number followed by w, d, h, m or s; a text that
   * is only a number is counted in the default unit.
   */
  public static long getDuration(String durationString, Duration defaultUnit) throws InvalidDurationException {
    String text = durationString.trim().toLowerCase();
    if (text.matches("\\d+")) {
      return Long.parseLong(text) * defaultUnit.getSeconds();
    }
    long total = 0;
    for (String part : text.split("\\s+")) {
      if (!part.matches("\\d+[wdhms]")) {
        throw new InvalidDurationException("Bad duration part [" + part + "] in [" + durationString + "]");
      }
      long amount = Long.parseLong(part.substring(0, part.length() - 1));
      switch (part.charAt(part.length() - 1)) {
      case 'w':
        total += amount * Duration.WEEK.getSeconds();
        break;
      case 'd':
        total += amount * Duration.DAY.getSeconds();
        break;
      case 'h':
        total += amount * Duration.HOUR.getSeconds();
        break;
      case 'm':
        total += amount * Duration.MINUTE.getSeconds();
        break;
      default:
        total += amount;
        break;
      }
    }
    return total;
  }
}
