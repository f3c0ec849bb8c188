package com.torneno.services;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The service context of a web session's user, kept in the session once made. The user is the
 * one the container authenticated for the request; a session with no authenticated user has no
 * service context (null).
 */
public final class WebServiceContextFactory {
  private static final String SESSION_KEY = WebServiceContextFactory.class.getName() + ".SERVICE_CONTEXT";

  private WebServiceContextFactory() {
  }

  public static ServiceContext getServiceContext(HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    ServiceContext serviceContext = session == null ? null : getServiceContext(session);
    if (serviceContext == null && request.getRemoteUser() != null) {
      serviceContext = ServiceContextFactory.getServiceContext(request.getRemoteUser());
      serviceContext.setLocale(request.getLocale());
      request.getSession().setAttribute(SESSION_KEY, serviceContext);
    }
    return serviceContext;
  }

  public static ServiceContext getServiceContext(HttpSession session) {
    return (ServiceContext) session.getAttribute(SESSION_KEY);
  }
}
