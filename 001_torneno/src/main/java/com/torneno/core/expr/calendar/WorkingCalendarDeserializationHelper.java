/*
 * Reads a JSON object that carries a default calendar name and a list of custom calendar maps, and
 * turns each map into a CoreWorkingCalendar. Each calendar gets its weekly default-day elements
 * and its date-specific elements. The constructor parses the whole JSON text twice, once per
 * field, so any parse or shape error surfaces during construction. Each getter afterwards only
 * returns what was stored.
 */
package com.torneno.core.expr.calendar;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.sql.Date;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Helper class for deserializing custom working calendars from JSON
 */
public final class WorkingCalendarDeserializationHelper {

  public static final String DEPENDENCIES_DEFAULT_CALENDAR_NAME_KEY = "defaultCalendarName";
  public static final String DEPENDENCIES_CUSTOM_CALENDARS_KEY = "customCalendars";
  private static final String ID_KEY = "id";
  private static final String NAME_KEY = "name";
  private static final String TIMEZONE_KEY = "timezoneId";
  private static final String SYSTEM_KEY = "system";
  private static final String DISALLOW_DELETE_KEY = "disallowDelete";
  private static final String DEFAULT_DAY_OF_WEEK_KEY = "defaultDayOfWeek";
  private static final String SPECIFIC_KEY = "specific";
  private static final String MIN_OF_DAY_KEY = "_minuteOfDay";
  private static final String LEN_IN_MIN_KEY = "_lengthInMinutes";
  private static final String DATE_KEY = "_date";

  private String defaultCalendarName;
  private CoreWorkingCalendar[] workingCalendars;

  public WorkingCalendarDeserializationHelper(final String json) {
    this.defaultCalendarName = getDefaultCalendarNameFromJsonMap(json);
    this.workingCalendars = getCalendarsFromJsonMap(json);
  }

  public String getDefaultCalendarName() {
    return defaultCalendarName;
  }

  public CoreWorkingCalendar[] getWorkingCalendars() {
    // The copy is shallow, so callers get a new array that still holds the same calendar objects.
    return Arrays.copyOf(this.workingCalendars, this.workingCalendars.length);
  }

  private static Stream<CoreWorkingCalendar> deserializeCalendars(final String calendars) {
    ImmutableDictionary[] serializedCalendarsAsType = Type.LIST_OF_MAP.fromJson(calendars);
    Value<ImmutableDictionary[]> serializedCalendarsAsValue = Type.LIST_OF_MAP.valueOf(serializedCalendarsAsType);
    return deserializeCalendarsFromValue(serializedCalendarsAsValue);
  }

  private static Stream<CoreWorkingCalendar> deserializeCalendarsFromValue(final Value serializedCalendars) {
    Object value = serializedCalendars.getValue();
    // A value whose payload is not an array of maps, a null payload included, is rejected here
    // before any calendar is built.
    if (!(value instanceof ImmutableDictionary[])) {
      throw new IllegalArgumentException("Serialized Calendars must be a List of Map");
    }

    ImmutableDictionary[] serializedCalendarValues = (ImmutableDictionary[]) value;

    // The stream is lazy, so each map is converted only when a terminal operation such as toArray
    // consumes it.
    return Arrays.stream(serializedCalendarValues)
        .map(contents -> {
          CoreWorkingCalendar workingCalendar = new CoreWorkingCalendar();
          // Id, system and disallowDelete are read from their entries directly, while name and
          // timezone go through getStringValue, which turns a null entry into an empty string.
          workingCalendar.setId(contents.get(ID_KEY).longValue());
          workingCalendar.setName(getStringValue(contents.get(NAME_KEY)));
          workingCalendar.setTimeZoneId(getStringValue(contents.get(TIMEZONE_KEY)));
          workingCalendar.setSystem(contents.get(SYSTEM_KEY).booleanValue());
          workingCalendar.setDisallowDelete(contents.get(DISALLOW_DELETE_KEY).booleanValue());
          ImmutableDictionary dayMap = (ImmutableDictionary) contents.get(DEFAULT_DAY_OF_WEEK_KEY).getValue();
          // The array length is the number of day keys, and each key is parsed as the index into
          // it, so the keys must run from 0 to size-1. Seven keys "0" to "6" fill slots 0 to 6.
          // Keys "1" to "7" would throw on index 7 and leave slot 0 null.
          CoreCalendarElement[][] defaultDayOfWeek = new CoreCalendarElement[dayMap.size()][];

          for (String dayNum : dayMap.getKeys()) {
            CoreCalendarElement[] dayCalendarElements = Arrays.stream(
                (ImmutableDictionary[]) dayMap.get(dayNum).getValue())
                .map(calendarElement -> new CoreCalendarElement(
                    (int) calendarElement.get(MIN_OF_DAY_KEY).getValue(),
                    (int) calendarElement.get(LEN_IN_MIN_KEY).getValue()))
                .toArray(CoreCalendarElement[]::new);

            // Each day's elements are built from the _minuteOfDay and _lengthInMinutes entries,
            // and the int casts need both to hold Integer values.
            defaultDayOfWeek[Integer.parseInt(dayNum)] = dayCalendarElements;
          }
          
          workingCalendar.setDefaultDayOfWeek(defaultDayOfWeek);
          CoreCalendarDateElement[] specificCalendarDateElements = Arrays
              .stream(((ImmutableDictionary[]) contents.get(SPECIFIC_KEY).getValue()))
              .map(calendarDateElement -> new CoreCalendarDateElement(
                  Date.valueOf((String) calendarDateElement.get(DATE_KEY).getValue()),
                  (int) calendarDateElement.get(MIN_OF_DAY_KEY).getValue(),
                  (int) calendarDateElement.get(LEN_IN_MIN_KEY).getValue()))
              .toArray(CoreCalendarDateElement[]::new);
          workingCalendar.setSpecific(specificCalendarDateElements);
          return workingCalendar;
        });
  }

  private static String getDefaultCalendarNameFromJsonMap(final String json) {
    ImmutableDictionary map = Type.MAP.fromJson(json);
    return getFromMap(map, DEPENDENCIES_DEFAULT_CALENDAR_NAME_KEY);
  }

  private static CoreWorkingCalendar[] getCalendarsFromJsonMap(final String json) {
    ImmutableDictionary map = Type.MAP.fromJson(json);
    ImmutableDictionary[] customCalendars = getFromMap(map, DEPENDENCIES_CUSTOM_CALENDARS_KEY);
    Value<ImmutableDictionary[]> listOfCalMaps = Type.LIST_OF_MAP.valueOf(customCalendars);
    return deserializeCalendarsFromValue(listOfCalMaps).toArray(CoreWorkingCalendar[]::new);
  }

  /**
   * The cast is unchecked, so a type mismatch shows up as a ClassCastException where the caller
   * assigns the result. An absent entry gives null.
   */
  private static <T> T getFromMap(final ImmutableDictionary map, final String key) {
    Value<?> value = map.get(key);
    return value != null ? (T) value.getValue() : null;
  }

  private static String getStringValue(final Value value) {
    // A null entry maps to the empty string, and any other entry must hold a String.
    return value == null ? "" : (String) value.getValue();
  }
}
