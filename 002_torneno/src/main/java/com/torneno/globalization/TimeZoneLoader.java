package com.torneno.globalization;

import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.portal.BackendTimeZone;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;

import java.sql.Timestamp;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Loads the time zones the Java runtime knows, with their names in the supported locales and their
 * transitions, and hands each to the listeners.
 */
public class TimeZoneLoader {

  /**
   * Told of each time zone loaded, then asked to record the version of the time zone data; a
   * listener that keeps no version records nothing.
   */
  public abstract static class TimeZoneListener {
    public abstract void timeZoneAdded(BackendTimeZoneSimple tz);

    public void setTimeZoneVersion() {
    }
  }

  private final Collection<Locale> supportedLocales;

  public TimeZoneLoader(Collection<Locale> supportedLocales) {
    this.supportedLocales = supportedLocales;
  }

  public void loadRegisteredTimeZones(TimeZoneListener listener) {
    loadRegisteredTimeZones(new TimeZoneListener[] { listener });
  }

  /**
   * Gives every registered time zone to every listener, then has each listener record the version.
   */
  public void loadRegisteredTimeZones(TimeZoneListener[] listeners) {
    for (String id : TimeZone.getAvailableIDs()) {
      BackendTimeZone tz = load(TimeZone.getTimeZone(id));
      for (TimeZoneListener listener : listeners) {
        listener.timeZoneAdded(tz);
      }
    }
    for (TimeZoneListener listener : listeners) {
      listener.setTimeZoneVersion();
    }
  }

  private BackendTimeZone load(TimeZone timeZone) {
    ZoneRules rules = timeZone.toZoneId().getRules();
    List<ZoneOffsetTransition> zoneTransitions = rules.getTransitions();
    Timestamp[] transitions = new Timestamp[zoneTransitions.size()];
    Integer[] transitionsOffset = new Integer[zoneTransitions.size()];
    for (int i = 0; i < transitions.length; i++) {
      ZoneOffsetTransition transition = zoneTransitions.get(i);
      transitions[i] = new Timestamp(transition.toEpochSecond() * 1000);
      transitionsOffset[i] = transition.getOffsetAfter().getTotalSeconds() * 1000;
    }
    return new BackendTimeZone(timeZone.getID(), timeZone.getRawOffset(), names(timeZone, false, TimeZone.SHORT),
        names(timeZone, false, TimeZone.LONG), names(timeZone, true, TimeZone.SHORT), names(timeZone, true, TimeZone.LONG),
        transitions, transitionsOffset);
  }

  private LocaleString names(TimeZone timeZone, boolean daylight, int style) {
    LocaleString names = new LocaleString();
    for (Locale locale : supportedLocales) {
      names.put(locale, timeZone.getDisplayName(daylight, style, locale));
    }
    return names;
  }
}
