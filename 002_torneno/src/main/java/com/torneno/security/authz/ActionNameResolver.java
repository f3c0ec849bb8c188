package com.torneno.security.authz;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Names the action that a method invocation stands for.
 */
public interface ActionNameResolver {
  String getActionName(MethodInvocation invocation);
}
