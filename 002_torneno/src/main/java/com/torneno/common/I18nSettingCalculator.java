/*
 * Chooses the locale, time zone and calendar ID for a web request by falling back from sitewide
 * settings to the user's stored preferences and then to defaults. Each method builds a service
 * context from the request and asks the globalization service for the current site settings on
 * every call. User preferences are fetched only once a method needs them and are then kept in
 * _prefs, so later calls on the same instance reuse them, whatever request is passed.
 */
package com.torneno.common;

import com.torneno.globalization.CalendarUtils;
import com.torneno.i18n.LocaleUtils;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.personalization.UserPreferences;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.suiteapi.portal.SiteCalendarSettings;
import com.torneno.suiteapi.portal.SiteLocaleSettings;
import com.torneno.suiteapi.portal.SiteTimeZoneSettings;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * Determines what a user's locale, time zone, and calendar ID should be, from the site settings,
 * the user's preferences and the request.
 */
public class I18nSettingCalculator {
  /**
   * Null until first needed; never cleared afterwards.
   */
  private UserPreferences _prefs;

  private void initPreferences(ServiceContext serviceContext) {
    UserProfileService userProfileService = ServiceLocator.getUserProfileService(serviceContext);
    _prefs = userProfileService.getUserPreferences();
  }

  /**
   * Order: sitewide primary locale, preferred locale, locale from LocaleUtils, request locale,
   * each kept only if the site enables it. For example, with no sitewide locale, a preferred
   * locale that is disabled and an enabled request locale, the request locale is returned.
   */
  public Locale getPreferredLocale(HttpServletRequest request) {
    Locale locale = null;
    ServiceContext serviceContext = WebServiceContextFactory.getServiceContext(request);
    GlobalizationService globalizationService = ServiceLocator.getGlobalizationService(serviceContext);
    SiteLocaleSettings siteLocaleSettings = globalizationService.getSiteLocaleSettings();

    // A sitewide primary locale that is not enabled is dropped, so the search goes on to the
    // user's preference.
    if (isSitewide(siteLocaleSettings)) {
      locale = siteLocaleSettings.getPrimaryLocale();
      locale = localeEnabled(siteLocaleSettings, locale) ? locale : null;
    }

    if (locale != null) {
      return locale;
    }

    // Preferences are loaded only when the sitewide step gave no answer.
    if (_prefs == null) {
      initPreferences(serviceContext);
    }
    locale = _prefs.getLocale();
    locale = localeEnabled(siteLocaleSettings, locale) ? locale : null;

    if (locale != null) {
      return locale;
    }

    locale = LocaleUtils.getCurrentLocale(request);
    locale = localeEnabled(siteLocaleSettings, locale) ? locale : null;

    if (locale != null) {
      return locale;
    }

    // The servlet locale comes from the Accept-Language header, or the server default when the
    // header is absent.
    locale = request.getLocale();
    locale = localeEnabled(siteLocaleSettings, locale) ? locale : null;

    if (locale != null) {
      return locale;
    }

    // Last resort, returned without the enabled check.
    return siteLocaleSettings.getPrimaryLocale();
  }

  /**
   * Unlike the locale, time zones are not checked against any enabled list.
   */
  public TimeZone getPreferredTimeZone(HttpServletRequest request) {
    TimeZone timeZone = null;
    ServiceContext serviceContext = WebServiceContextFactory.getServiceContext(request);
    GlobalizationService globalizationService = ServiceLocator.getGlobalizationService(serviceContext);
    SiteTimeZoneSettings siteTimeZoneSettings = globalizationService.getSiteTimeZoneSettings();

    if (isSitewide(siteTimeZoneSettings)) {
      timeZone = siteTimeZoneSettings.getPrimaryTimeZone();
    }

    if (timeZone != null) {
      return timeZone;
    }

    if (_prefs == null) {
      initPreferences(serviceContext);
    }

    timeZone = _prefs.getTimeZone();

    if (timeZone != null) {
      return timeZone;
    }

    // With no site settings at all, the JVM default zone is used.
    return siteTimeZoneSettings != null ? siteTimeZoneSettings.getPrimaryTimeZone() : TimeZone.getDefault();
  }

  public String getPreferredCalendarID(HttpServletRequest request) {
    String calendarID = null;
    // getSession() creates a session if the request has none, since the settings are stored in it
    // below.
    HttpSession session = request.getSession();
    ServiceContext serviceContext = WebServiceContextFactory.getServiceContext(request);
    GlobalizationService globalizationService = ServiceLocator.getGlobalizationService(serviceContext);
    SiteCalendarSettings siteCalendarSettings = globalizationService.getSiteCalendarSettings();

    if (isSitewide(siteCalendarSettings)) {
      // A sitewide calendar ID is taken as is; if it is empty, the bootstrap ID below replaces it.
      calendarID = siteCalendarSettings.getPrimaryCalendarID();
    } else {
      if (_prefs == null) {
        initPreferences(serviceContext);
      }

      calendarID = _prefs.getCalendarID();

      // An empty or null preference falls back to the site's primary calendar.
      if (StringUtils.isEmpty(calendarID) && siteCalendarSettings != null) {
        calendarID = siteCalendarSettings.getPrimaryCalendarID();
      }
    }

    // StringUtils.isEmpty treats null and "" alike, so either ends at the bootstrap calendar ID.
    if (StringUtils.isEmpty(calendarID)) {
      calendarID = CalendarUtils.getBootstrapCalendarId();
    }
    
    // Stored on every call, even when the settings are null, replacing any earlier value.
    session.setAttribute("siteCalendarSettings", siteCalendarSettings);

    return calendarID;
  }

  private boolean isSitewide(SiteCalendarSettings settings) {
    return settings != null && settings.isSitewideCalendar();
  }

  private boolean isSitewide(SiteTimeZoneSettings settings) {
    return settings != null && settings.isSitewideTimeZone();
  }

  private boolean isSitewide(SiteLocaleSettings settings) {
    return settings != null && settings.isSitewideLocale();
  }

  /**
   * Delegates the check to I18nUtils with the site settings and candidate locale.
   */
  private boolean localeEnabled(SiteLocaleSettings settings, Locale locale) {
    return I18nUtils.isLocaleEnabled(settings, locale);
  }
}
