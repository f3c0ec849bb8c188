/*
 * Checks each intercepted call before it runs. The target name fixed at construction, the action
 * the resolver derives from the invocation and the current security context go to the
 * authorization provider. A refusal is rethrown unchecked as AppianRuntimeException wrapping the
 * AuthorizationException, and the invocation never proceeds.
 */
package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Lets an invocation proceed only when the authorization provider allows the current user the
 * resolved action of the target; otherwise throws an AppianRuntimeException wrapping the
 * {@link AuthorizationException}.
 */
public class AuthorizationMethodInterceptor implements MethodInterceptor {
  private final AuthorizationProvider authorizationProvider;
  private final SecurityContextProvider securityContextProvider;
  private final String targetName;
  private final ActionNameResolver actionNameResolver;

  public AuthorizationMethodInterceptor(AuthorizationProvider authorizationProvider, SecurityContextProvider securityContextProvider,
      String targetName, ActionNameResolver actionNameResolver) {
    this.authorizationProvider = authorizationProvider;
    this.securityContextProvider = securityContextProvider;
    this.targetName = targetName;
    this.actionNameResolver = actionNameResolver;
  }

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    try {
      // The context is fetched on every call rather than stored, so the check uses whatever
      // context the provider returns at that moment.
      authorizationProvider.authorize(securityContextProvider.get(), targetName, actionNameResolver.getActionName(invocation));
    } catch (AuthorizationException e) {
      throw new AppianRuntimeException(e);
    }
    // This is reached only after authorize returns normally; with a NoOpMethodInvocation it just
    // returns null.
    return invocation.proceed();
  }
}
