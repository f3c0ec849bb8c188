package com.torneno.core.expr.calendar;

import java.util.Date;

/**
 * A period of working time that applies to one date only, in place of the default working time of
 * that day of the week.
 */
public interface PortableCalendarDateElement extends PortableCalendarElement {

  Date getDate();
}
