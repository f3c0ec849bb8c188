package com.torneno.core.expr.portable.environment;

/**
 * Base of the helpers that convert between the Gregorian calendar and a form of the Islamic
 * calendar. They hold only static helpers.
 */
public abstract class IslamicCalendarHelper {
}
