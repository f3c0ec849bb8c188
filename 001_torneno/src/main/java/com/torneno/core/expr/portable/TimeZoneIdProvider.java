package com.torneno.core.expr.portable;

/**
 * Gives the ids of the time zones the environment knows.
 */
public interface TimeZoneIdProvider {
  String[] getAvailableTimeZoneIDs();
}
