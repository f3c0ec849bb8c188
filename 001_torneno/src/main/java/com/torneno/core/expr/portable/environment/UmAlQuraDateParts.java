package com.torneno.core.expr.portable.environment;

/**
 * A date of the Umm al-Qura calendar: day, month and year.
 */
public class UmAlQuraDateParts {
  private int day;
  private int month;
  private int year;

  public int getDay() {
    return day;
  }

  public void setDay(int day) {
    this.day = day;
  }

  public int getMonth() {
    return month;
  }

  public void setMonth(int month) {
    this.month = month;
  }

  public int getYear() {
    return year;
  }

  public void setYear(int year) {
    this.year = year;
  }
}
