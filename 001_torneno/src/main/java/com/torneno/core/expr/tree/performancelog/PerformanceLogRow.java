/*
 * Carries one performance log entry: a username, a context string and an elapsed time in
 * nanoseconds. The time can be set after the row is created, so a row can be built first and timed
 * later. The three values are exposed as CSV fields, with a null string written as 'unknown' and
 * the time converted to milliseconds, and toString joins the same fields with commas.
 */
package com.torneno.core.expr.tree.performancelog;

import com.torneno.common.logging.CsvLayout.HasCsvFields;

import java.util.ArrayList;
import java.util.List;

public class PerformanceLogRow implements HasCsvFields {

  private String username;
  private long nanos;
  private final String performanceContextLog;

  public PerformanceLogRow(String username, String performanceContextLog, long nanos) {
    super();
    this.username = username;
    this.nanos = nanos;
    this.performanceContextLog = performanceContextLog;
  }

  public long getNanos() {
    return nanos;
  }

  public void setNanos(long nanos) {
    this.nanos = nanos;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }

  public String getPerformanceContextLog() {
    return performanceContextLog;
  }

  @Override
  public List<? extends Object> getCsvFields() {
    List<Object> values = new ArrayList<Object>(3);
    values.add(username != null ? username : "unknown");
    // Converts to milliseconds as a double; for example, 2,500,000 nanos becomes 2.5.
    values.add(Double.valueOf(nanos / 1000000.0));
    values.add(performanceContextLog != null ? performanceContextLog : "unknown");
    return values;
  }

  @Override
  public String toString() {
    // Builds on getCsvFields, so it shows the same 'unknown' substitutions and millisecond value,
    // for example 'unknown,2.5,/a/2'.
    List<? extends Object> values = getCsvFields();
    StringBuilder sb = new StringBuilder(64);
    boolean init = false;
    for (Object o : values) {
      if (!init) {
        init = true;
      } else {
        sb.append(',');
      }
      sb.append(o.toString());
    }
    return sb.toString();
  }
}
