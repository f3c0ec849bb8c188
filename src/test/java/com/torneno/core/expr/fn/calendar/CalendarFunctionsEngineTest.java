package com.torneno.core.expr.fn.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.calendar.PortableCalendarDateElement;
import com.torneno.core.expr.calendar.PortableCalendarElement;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class CalendarFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void countsWorkingDays() throws Exception {
    assertEquals(5, eval("calworkdays(date(2024, 1, 1), date(2024, 1, 5))"));
    assertEquals(0, eval("calisworkday(date(2024, 1, 6))"));
  }

  @Test
  public void nullStartIsTheFunctionsError() {
    try {
      eval("calworkdays(null, date(2024, 1, 5))");
      fail("a null start must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("null parameter"));
    }
  }

  @Test
  public void countsWorkingTimeToTheMinute() throws Exception {
    assertEquals(1, eval("calworkhours(datetime(2024, 3, 18, 10, 0, 0), datetime(2024, 3, 18, 11, 0, 0))"));

    // a GMT calendar working all day, every day: each whole middle day has all its minutes
    PortableWorkingCalendar allDay = new PortableWorkingCalendar() {
      @Override
      public PortableCalendarElement[][] getDefaultDayOfWeek() {
        PortableCalendarElement[][] week = new PortableCalendarElement[7][];
        Arrays.fill(week, new PortableCalendarElement[] {new PortableCalendarElement() {
          public int getMinuteOfDay() { return 0; }
          public int getLengthInMinutes() { return 24 * 60; }
        }});
        return week;
      }

      @Override
      public PortableCalendarDateElement[] getSpecific() {
        return new PortableCalendarDateElement[0];
      }
    };
    assertEquals(2 * 24 * 60,
        allDay.workingMinutesInRange(noon(18), noon(21)) - allDay.workingMinutesInRange(noon(18), noon(19)));
  }

  @Test
  public void countsAndSubtractsTheWorkingTimeAtTheEnds() throws Exception {
    // 8 hours on the first day and the minute 09:00 to 09:01 on the second
    assertEquals(9, eval("calworkhours(datetime(2024, 3, 18, 9, 0, 0), datetime(2024, 3, 19, 9, 1, 0))"));
    assertEquals(40, eval("second(a!subtractDateTime(startDateTime: datetime(2024, 3, 18, 10, 5, 10),"
        + " seconds: 30, useProcessCalendar: true))"));
  }

  private static Calendar noon(int dayOfMarch2024) {
    Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    noon.clear();
    noon.set(2024, Calendar.MARCH, dayOfMarch2024, 12, 0);
    return noon;
  }
}
