package com.torneno.services;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * Makes the interceptors that check, before each call to a service, that the current user may
 * run the action.
 */
public interface AuthorizationInterceptorProvider {
  /**
   * An interceptor for the calls to the methods of the target interface, checked as actions of
   * the named target.
   */
  MethodInterceptor getAuthorizationInterceptor(String actionTargetName, Class<?> targetInterface);
}
