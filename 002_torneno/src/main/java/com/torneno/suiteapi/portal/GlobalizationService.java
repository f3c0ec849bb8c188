package com.torneno.suiteapi.portal;

import com.torneno.services.ContextSensitiveSingletonService;

/**
 * The portal's time zones, locales and calendars.
 */
public interface GlobalizationService extends ContextSensitiveSingletonService {
  /**
   * Registers the time zone, replacing one registered with the same id.
   */
  void setTimeZone(BackendTimeZoneSimple timeZone);

  SiteTimeZoneSettings getSiteTimeZoneSettings();

  void setSiteTimeZoneSettings(SiteTimeZoneSettings siteTimeZoneSettings);
}
