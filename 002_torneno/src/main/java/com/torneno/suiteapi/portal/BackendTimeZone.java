package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.LocaleString;

import java.sql.Timestamp;

/**
 * A time zone with its transitions: the instants its offset from UTC changes and, for each, the
 * offset in milliseconds from then on.
 */
public class BackendTimeZone extends BackendTimeZoneSimple {
  private final Timestamp[] transitions;
  private final Integer[] transitionsOffset;

  public BackendTimeZone(String id, int rawOffset, LocaleString shortStandard, LocaleString longStandard,
      LocaleString shortDaylight, LocaleString longDaylight, Timestamp[] transitions, Integer[] transitionsOffset) {
    super(id, rawOffset, shortStandard, longStandard, shortDaylight, longDaylight);
    this.transitions = transitions;
    this.transitionsOffset = transitionsOffset;
  }

  public Timestamp[] getTransitions() {
    return transitions;
  }

  public Integer[] getTransitionsOffset() {
    return transitionsOffset;
  }
}
