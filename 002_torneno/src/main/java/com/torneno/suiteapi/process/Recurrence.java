package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * How a node repeats: in which time zone, at which interval, and until when.
 */
public class Recurrence implements Serializable {

  private static final long serialVersionUID = 1L;

  private String timeZoneId;
  private String timeZoneIdExpr;
  private RecurringInterval recurringInterval;
  private End end;

  public String getTimeZoneId() { return timeZoneId; }
  public void setTimeZoneId(String timeZoneId) { this.timeZoneId = timeZoneId; }

  public String getTimeZoneIdExpr() { return timeZoneIdExpr; }
  public void setTimeZoneIdExpr(String timeZoneIdExpr) { this.timeZoneIdExpr = timeZoneIdExpr; }

  public RecurringInterval getRecurringInterval() { return recurringInterval; }
  public void setRecurringInterval(RecurringInterval recurringInterval) { this.recurringInterval = recurringInterval; }

  public End getEnd() { return end; }
  public void setEnd(End end) { this.end = end; }

  /**
   * When a recurrence ends: after a number of occurrences (end type 0), at a date and time (1), or
   * once an expression is true (2).
   */
  public static class End implements Serializable {

    private static final long serialVersionUID = 1L;

    private int endType;
    private Integer numOccurrences;
    private String endDateTimeExpr;
    private String endExpression;

    public int getEndType() { return endType; }
    public void setEndType(int endType) { this.endType = endType; }

    public Integer getNumOccurrences() { return numOccurrences; }
    public void setNumOccurrences(Integer numOccurrences) { this.numOccurrences = numOccurrences; }

    public String getEndDateTimeExpr() { return endDateTimeExpr; }
    public void setEndDateTimeExpr(String endDateTimeExpr) { this.endDateTimeExpr = endDateTimeExpr; }

    public String getEndExpression() { return endExpression; }
    public void setEndExpression(String endExpression) { this.endExpression = endExpression; }
  }
}
