package com.torneno.suiteapi.portal;

import java.io.Serializable;
import java.util.Locale;

/**
 * The locale settings of the site: its primary locale, the locales users may choose, and whether
 * locale, time zone and calendar are set for the whole site rather than per user.
 */
public class SiteLocaleSettings implements Serializable {
  private static final long serialVersionUID = 1L;

  private Locale primaryLocale;
  private LocaleSetting[] localeSettings;
  private boolean sitewideLocale;
  private boolean sitewideTimeZone;
  private boolean sitewideCalendar;

  public Locale getPrimaryLocale() {
    return primaryLocale;
  }

  public void setPrimaryLocale(Locale primaryLocale) {
    this.primaryLocale = primaryLocale;
  }

  public LocaleSetting[] getLocaleSettings() {
    return localeSettings;
  }

  public void setLocaleSettings(LocaleSetting[] localeSettings) {
    this.localeSettings = localeSettings;
  }

  public boolean isSitewideLocale() {
    return sitewideLocale;
  }

  public void setSitewideLocale(boolean sitewideLocale) {
    this.sitewideLocale = sitewideLocale;
  }

  public boolean isSitewideTimeZone() {
    return sitewideTimeZone;
  }

  public void setSitewideTimeZone(boolean sitewideTimeZone) {
    this.sitewideTimeZone = sitewideTimeZone;
  }

  public boolean isSitewideCalendar() {
    return sitewideCalendar;
  }

  public void setSitewideCalendar(boolean sitewideCalendar) {
    this.sitewideCalendar = sitewideCalendar;
  }
}
