package com.torneno.i18n;

import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Finds the locale a web request or session is served in: the user's service context locale,
 * else the locale the browser asks for, else the primary locale of the installation (the JVM's
 * default locale).
 */
public final class LocaleUtils {
  private LocaleUtils() {
  }

  public static Locale getCurrentLocale(HttpServletRequest request) {
    ServiceContext serviceContext = WebServiceContextFactory.getServiceContext(request);
    if (serviceContext != null && serviceContext.getLocale() != null) {
      return serviceContext.getLocale();
    }
    Locale fromHeader = getLocaleFromHeader(request);
    return fromHeader != null ? fromHeader : getPrimaryLocale(request.getSession(false));
  }

  public static Locale getCurrentLocale(HttpSession session) {
    ServiceContext serviceContext = session == null ? null : WebServiceContextFactory.getServiceContext(session);
    if (serviceContext != null && serviceContext.getLocale() != null) {
      return serviceContext.getLocale();
    }
    return getPrimaryLocale(session);
  }

  public static Locale getPrimaryLocale(HttpSession session) {
    return Locale.getDefault();
  }

  /**
   * The locale of the Accept-Language header, or null when the request has none.
   */
  public static Locale getLocaleFromHeader(HttpServletRequest request) {
    return request.getHeader("Accept-Language") == null ? null : request.getLocale();
  }
}
