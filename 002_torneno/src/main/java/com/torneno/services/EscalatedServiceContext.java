package com.torneno.services;

import com.torneno.asl3.servicefw.connect.ASLIdentity;

/**
 * A service context that calls services as the system administrator on behalf of another user
 * (the effective user), in that user's locale, time zone and calendar.
 */
public class EscalatedServiceContext extends AbstractServiceContext {

  private final ServiceContext original;
  private final String effectiveUsername;
  private final ASLIdentity identity = new ASLIdentity() {
    @Override
    public String getIdentity() {
      return ServiceContextFactory.ADMIN_USERNAME;
    }
  };

  public EscalatedServiceContext(ServiceContext original, String effectiveUsername) {
    this.original = original;
    this.effectiveUsername = effectiveUsername;
    if (original != null) {
      setLocale(original.getLocale());
      setTimeZone(original.getTimeZone());
      setCalendarID(original.getCalendarID());
    }
  }

  /**
   * The administrator, whom the services are called as.
   */
  @Override
  public ASLIdentity getIdentity() {
    return identity;
  }

  /**
   * The user the work is done for.
   */
  public String getEffectiveUsername() {
    return effectiveUsername;
  }

  /**
   * The context of the effective user this one was made from.
   */
  public ServiceContext getOriginalServiceContext() {
    return original;
  }
}
