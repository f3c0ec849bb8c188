/*
 * Describes when a recurrence repeats. intervalType picks one of five nested settings: interval
 * for 0, daily for 1, weekly for 2, monthly for 3 and yearly for 4. time or timeExpr gives the
 * time of day for the last four. Nothing here keeps the five settings fields consistent with
 * intervalType or clears the ones that do not match. A reader should therefore check intervalType
 * first and then read only the field that matches it.
 */
package com.torneno.suiteapi.process;

import java.io.Serializable;
import java.sql.Time;

/**
 * The interval of a recurrence: its interval type picks the repeat (0 an interval, 1 daily, 2
 * weekly, 3 monthly, 4 yearly); the last four run at a time of day.
 */
public class RecurringInterval implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * intervalType is a primitive int, so an object made with the no-argument constructor starts at
   * 0, the interval-based repeat, until the setter runs.
   */
  private int intervalType;
  /**
   * java.sql.Time is a java.util.Date subclass that carries a time of day. timeExpr is the
   * expression alternative to it, and the two are stored independently.
   */
  private Time time;
  private String timeExpr;
  /**
   * Read this field for intervalType 0. It reuses Interval, so the repeat length can mix units,
   * for example 1 day and 6 hours, each unit given as a number or an expression.
   */
  private Interval interval;
  private Daily daily;
  private Weekly weekly;
  private Monthly monthly;
  private Yearly yearly;

  public int getIntervalType() { return intervalType; }
  public void setIntervalType(int intervalType) { this.intervalType = intervalType; }

  public Time getTime() { return time; }
  public void setTime(Time time) { this.time = time; }

  public String getTimeExpr() { return timeExpr; }
  public void setTimeExpr(String timeExpr) { this.timeExpr = timeExpr; }

  public Interval getInterval() { return interval; }
  public void setInterval(Interval interval) { this.interval = interval; }

  public Daily getDaily() { return daily; }
  public void setDaily(Daily daily) { this.daily = daily; }

  public Weekly getWeekly() { return weekly; }
  public void setWeekly(Weekly weekly) { this.weekly = weekly; }

  public Monthly getMonthly() { return monthly; }
  public void setMonthly(Monthly monthly) { this.monthly = monthly; }

  public Yearly getYearly() { return yearly; }
  public void setYearly(Yearly yearly) { this.yearly = yearly; }

  /**
   * Every weekday, or every so many days.
   */
  public static class Daily implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * everyWeekday is a primitive boolean that defaults to false. Unless it is set, the day count
     * in dayInterval or dayIntervalExpr gives the repeat.
     */
    private boolean everyWeekday;
    private Integer dayInterval;
    private String dayIntervalExpr;

    public boolean getEveryWeekday() { return everyWeekday; }
    public void setEveryWeekday(boolean everyWeekday) { this.everyWeekday = everyWeekday; }

    public Integer getDayInterval() { return dayInterval; }
    public void setDayInterval(Integer dayInterval) { this.dayInterval = dayInterval; }

    public String getDayIntervalExpr() { return dayIntervalExpr; }
    public void setDayIntervalExpr(String dayIntervalExpr) { this.dayIntervalExpr = dayIntervalExpr; }
  }

  /**
   * Every so many weeks, on the days of the week given.
   */
  public static class Weekly implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer weekInterval;
    private String weekIntervalExpr;
    /**
     * More than one day of the week can be listed. The array is stored as given, not copied, and
     * stays null until it is set.
     */
    private Integer[] daysOfWeek;

    public Integer getWeekInterval() { return weekInterval; }
    public void setWeekInterval(Integer weekInterval) { this.weekInterval = weekInterval; }

    public String getWeekIntervalExpr() { return weekIntervalExpr; }
    public void setWeekIntervalExpr(String weekIntervalExpr) { this.weekIntervalExpr = weekIntervalExpr; }

    public Integer[] getDaysOfWeek() { return daysOfWeek; }
    public void setDaysOfWeek(Integer[] daysOfWeek) { this.daysOfWeek = daysOfWeek; }
  }

  /**
   * Every so many months, on a day of the month or on a weekday of a week of the month.
   */
  public static class Monthly implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer monthInterval;
    private String monthIntervalExpr;
    /**
     * weekdayBased chooses between the two forms described above. When false, dayOfMonth or
     * dayOfMonthExpr gives the day. When true, dayOfWeek names the weekday and weekType names the
     * week of the month. It defaults to false.
     */
    private boolean weekdayBased;
    private Integer dayOfMonth;
    private String dayOfMonthExpr;
    private Integer dayOfWeek;
    /**
     * weekType is boxed and may be null. It is only meaningful together with dayOfWeek when
     * weekdayBased is true.
     */
    private Integer weekType;

    public Integer getMonthInterval() { return monthInterval; }
    public void setMonthInterval(Integer monthInterval) { this.monthInterval = monthInterval; }

    public String getMonthIntervalExpr() { return monthIntervalExpr; }
    public void setMonthIntervalExpr(String monthIntervalExpr) { this.monthIntervalExpr = monthIntervalExpr; }

    public boolean getWeekdayBased() { return weekdayBased; }
    public void setWeekdayBased(boolean weekdayBased) { this.weekdayBased = weekdayBased; }

    public Integer getDayOfMonth() { return dayOfMonth; }
    public void setDayOfMonth(Integer dayOfMonth) { this.dayOfMonth = dayOfMonth; }

    public String getDayOfMonthExpr() { return dayOfMonthExpr; }
    public void setDayOfMonthExpr(String dayOfMonthExpr) { this.dayOfMonthExpr = dayOfMonthExpr; }

    public Integer getDayOfWeek() { return dayOfWeek; }
    public void setDayOfWeek(Integer dayOfWeek) { this.dayOfWeek = dayOfWeek; }

    public Integer getWeekType() { return weekType; }
    public void setWeekType(Integer weekType) { this.weekType = weekType; }
  }

  /**
   * Every year, on a day of the month or on a weekday of a week of the month.
   */
  public static class Yearly implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Yearly has the same day fields as Monthly but no interval count, because it repeats every
     * year. Its weekdayBased flag chooses between the day-of-month and weekday forms in the same
     * way and also defaults to false.
     */
    private boolean weekdayBased;
    private Integer dayOfMonth;
    private String dayOfMonthExpr;
    private Integer dayOfWeek;
    private Integer weekType;

    public boolean getWeekdayBased() { return weekdayBased; }
    public void setWeekdayBased(boolean weekdayBased) { this.weekdayBased = weekdayBased; }

    public Integer getDayOfMonth() { return dayOfMonth; }
    public void setDayOfMonth(Integer dayOfMonth) { this.dayOfMonth = dayOfMonth; }

    public String getDayOfMonthExpr() { return dayOfMonthExpr; }
    public void setDayOfMonthExpr(String dayOfMonthExpr) { this.dayOfMonthExpr = dayOfMonthExpr; }

    public Integer getDayOfWeek() { return dayOfWeek; }
    public void setDayOfWeek(Integer dayOfWeek) { this.dayOfWeek = dayOfWeek; }

    public Integer getWeekType() { return weekType; }
    public void setWeekType(Integer weekType) { this.weekType = weekType; }
  }
}
