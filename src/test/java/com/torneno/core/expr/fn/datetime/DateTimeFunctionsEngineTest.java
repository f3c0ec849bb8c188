package com.torneno.core.expr.fn.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class DateTimeFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void buildsAndFormatsDates() throws Exception {
    assertEquals("2024-02-29", eval("text(date(2024, 2, 29), \"yyyy-mm-dd\")"));
    assertEquals(29, eval("day(date(2024, 2, 29))"));
  }

  @Test
  public void countsWholeMonthsWithinAYear() throws Exception {
    assertEquals(2, eval("datedif(date(2024, 1, 1), date(2024, 3, 1), \"m\")"));
    assertEquals(14, eval("datedif(date(2023, 1, 1), date(2024, 3, 1), \"m\")"));
  }

  @Test
  public void mdAndYmForADayTheShiftedMonthLacks() throws Exception {
    assertEquals(16, eval("datedif(date(2021, 2, 15), date(2021, 3, 31), \"md\")"));
    assertEquals(1, eval("datedif(date(2021, 1, 1), date(2024, 2, 29), \"ym\")"));
  }

  @Test
  public void ydForAnEndOn29February() throws Exception {
    assertEquals(58, eval("datedif(date(2021, 1, 1), date(2024, 2, 29), \"yd\")"));
  }

  @Test
  public void knowsLeapYears() throws Exception {
    assertEquals(1, eval("isleapyear(2024)"));
    assertEquals(0, eval("isleapyear(1900)"));
  }

  @Test
  public void monthOutOfRangeIsTheDatetimeError() {
    try {
      eval("datetime(2024, 13, 1, 0, 0, 0)");
      fail("month 13 must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Invalid month"));
    }
  }

  @Test
  public void workdayFromAWeekendStopsOnTheFirstWorkingDay() throws Exception {
    assertEquals(eval("date(2024, 3, 15)"), eval("workday(date(2024, 3, 16), -1)"));
    assertEquals(eval("date(2024, 3, 18)"), eval("workday(date(2024, 3, 16), 1)"));
  }

  @Test
  public void networkdaysOfANullDateIsNull() throws Exception {
    assertEquals(3, eval("networkdays({date(2024, 1, 10), null}, date(2024, 1, 12))[1]"));
    assertEquals(1, eval("isnull(networkdays({date(2024, 1, 10), null}, date(2024, 1, 12))[2])"));
    assertEquals(1, eval("isnull(networkdays(date(2024, 1, 10), {date(2024, 1, 12), null})[2])"));
  }

  @Test
  public void reversedDatesGiveNegativeCounts() throws Exception {
    assertEquals(-60, eval("datedif(date(2024, 3, 1), date(2024, 1, 1))"));
    assertEquals(-366 / 365.5, (Double) eval("yearfrac(date(2025, 1, 1), date(2024, 1, 1), 1)"), 1e-12);
  }

  @Test
  public void timePartsPastADayOrBeforeMidnight() throws Exception {
    assertEquals(23, eval("hour(time(0, 0, 0, 0) - intervalds(0, 0, 30))"));
    assertEquals(59, eval("minute(time(0, 0, 0, 0) - intervalds(0, 0, 30))"));
    assertEquals(25.0, eval("intervalds(600, 0, 0)"));
    assertEquals(eval("time(1, 0, 0, 0)"), eval("time(601, 0, 0, 0)"));
  }
}
