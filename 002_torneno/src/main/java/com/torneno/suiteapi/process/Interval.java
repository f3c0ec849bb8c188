/*
 * Stores a length of time as six units, from years down to minutes. Each unit has a Long number
 * field and a String expression field, and all twelve fields are independent and start null.
 */
package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * A length of time given per unit, each unit as a number or as an expression.
 */
public class Interval implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The number fields are boxed, so an unset unit reads back as null rather than zero, and code
   * that unboxes one must check for null first.
   */
  private Long yearInterval;
  private Long monthInterval;
  private Long weekInterval;
  private Long dayInterval;
  private Long hourInterval;
  private Long minInterval;
  /**
   * Each expression field pairs with the number field of the same unit. This class does not choose
   * between the two or reject having both set, so the code that reads it decides.
   */
  private String yearIntervalExpr;
  private String monthIntervalExpr;
  private String weekIntervalExpr;
  private String dayIntervalExpr;
  private String hourIntervalExpr;
  private String minIntervalExpr;

  public Long getYearInterval() { return yearInterval; }
  public void setYearInterval(Long yearInterval) { this.yearInterval = yearInterval; }

  public Long getMonthInterval() { return monthInterval; }
  public void setMonthInterval(Long monthInterval) { this.monthInterval = monthInterval; }

  public Long getWeekInterval() { return weekInterval; }
  public void setWeekInterval(Long weekInterval) { this.weekInterval = weekInterval; }

  public Long getDayInterval() { return dayInterval; }
  public void setDayInterval(Long dayInterval) { this.dayInterval = dayInterval; }

  public Long getHourInterval() { return hourInterval; }
  public void setHourInterval(Long hourInterval) { this.hourInterval = hourInterval; }

  /**
   * The minute unit is spelled min in this field, its expression field and their accessors.
   */
  public Long getMinInterval() { return minInterval; }
  public void setMinInterval(Long minInterval) { this.minInterval = minInterval; }

  public String getYearIntervalExpr() { return yearIntervalExpr; }
  public void setYearIntervalExpr(String yearIntervalExpr) { this.yearIntervalExpr = yearIntervalExpr; }

  public String getMonthIntervalExpr() { return monthIntervalExpr; }
  public void setMonthIntervalExpr(String monthIntervalExpr) { this.monthIntervalExpr = monthIntervalExpr; }

  public String getWeekIntervalExpr() { return weekIntervalExpr; }
  public void setWeekIntervalExpr(String weekIntervalExpr) { this.weekIntervalExpr = weekIntervalExpr; }

  public String getDayIntervalExpr() { return dayIntervalExpr; }
  public void setDayIntervalExpr(String dayIntervalExpr) { this.dayIntervalExpr = dayIntervalExpr; }

  public String getHourIntervalExpr() { return hourIntervalExpr; }
  public void setHourIntervalExpr(String hourIntervalExpr) { this.hourIntervalExpr = hourIntervalExpr; }

  public String getMinIntervalExpr() { return minIntervalExpr; }
  public void setMinIntervalExpr(String minIntervalExpr) { this.minIntervalExpr = minIntervalExpr; }
}
