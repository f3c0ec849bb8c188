package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.LocaleString;

/**
 * A time zone as the engines know it: its id, its standard offset from UTC in milliseconds and its
 * names, in each supported locale.
 */
public class BackendTimeZoneSimple {
  private final String id;
  private final int rawOffset;
  private final LocaleString shortStandard;
  private final LocaleString longStandard;
  private final LocaleString shortDaylight;
  private final LocaleString longDaylight;

  public BackendTimeZoneSimple(String id, int rawOffset, LocaleString shortStandard, LocaleString longStandard,
      LocaleString shortDaylight, LocaleString longDaylight) {
    this.id = id;
    this.rawOffset = rawOffset;
    this.shortStandard = shortStandard;
    this.longStandard = longStandard;
    this.shortDaylight = shortDaylight;
    this.longDaylight = longDaylight;
  }

  public String getId() {
    return id;
  }

  public int getRawOffset() {
    return rawOffset;
  }

  public LocaleString getShortStandard() {
    return shortStandard;
  }

  public LocaleString getLongStandard() {
    return longStandard;
  }

  public LocaleString getShortDaylight() {
    return shortDaylight;
  }

  public LocaleString getLongDaylight() {
    return longDaylight;
  }
}
