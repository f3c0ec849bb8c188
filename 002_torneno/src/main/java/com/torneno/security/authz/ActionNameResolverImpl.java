package com.torneno.security.authz;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Names the action of a call by the method of the target interface that is called.
 */
public class ActionNameResolverImpl implements ActionNameResolver {
  private final Class<?> targetInterface;

  public ActionNameResolverImpl(Class<?> targetInterface) {
    this.targetInterface = targetInterface;
  }

  @Override
  public String getActionName(MethodInvocation invocation) {
    return targetInterface.getSimpleName() + "." + invocation.getMethod().getName();
  }
}
