package com.torneno.security.authz;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;

/**
 * An invocation that does nothing when it proceeds, for running an interceptor's checks alone.
 */
public class NoOpMethodInvocation implements MethodInvocation {
  private static final Object[] NO_ARGUMENTS = new Object[0];

  @Override
  public Method getMethod() {
    return null;
  }

  @Override
  public Object[] getArguments() {
    return NO_ARGUMENTS;
  }

  @Override
  public Object proceed() {
    return null;
  }

  @Override
  public Object getThis() {
    return null;
  }

  @Override
  public AccessibleObject getStaticPart() {
    return null;
  }
}
