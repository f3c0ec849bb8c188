package com.torneno.services;

import com.torneno.asl3.servicefw.connect.ASLIdentity;
import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Who a call to the services is made for (the user's identity and name) and the user's locale,
 * time zone and calendar.
 */
public interface ServiceContext extends Session {

  ASLIdentity getIdentity();

  /**
   * The name of the user the context is for.
   */
  String getName();

  Locale getLocale();

  void setLocale(Locale locale);

  TimeZone getTimeZone();

  void setTimeZone(TimeZone timeZone);

  String getCalendarID();

  void setCalendarID(String calendarId);
}
