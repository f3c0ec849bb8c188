package com.torneno.services;

import com.torneno.services.exceptions.ServiceException;
import com.torneno.services.spring.ServiceContextProvider;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * The services of a server, by their service name (such as "content-service"). The services are
 * registered by the program that hosts them.
 */
public class ServiceManager {
  private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();
  private final Map<String, ServiceInfo> serviceInfos = new ConcurrentHashMap<String, ServiceInfo>();

  /**
   * Makes a service available under its name, replacing any earlier one.
   */
  public void register(String serviceName, Object service) {
    services.put(serviceName, service);
  }

  public boolean hasService(String serviceName) {
    return services.containsKey(serviceName) || serviceInfos.containsKey(serviceName);
  }

  /**
   * Makes a service available under its name, made anew for each caller as the info says.
   */
  public void register(String serviceName, ServiceInfo serviceInfo) {
    serviceInfos.put(serviceName, serviceInfo);
  }

  /**
   * How the service of that name is made.
   *
   * @throws ServiceException when no service is registered under the name that way
   */
  public ServiceInfo getServiceInfo(String serviceName) {
    ServiceInfo serviceInfo = serviceInfos.get(serviceName);
    if (serviceInfo == null) {
      throw new ServiceException("The service " + serviceName + " is not available");
    }
    return serviceInfo;
  }

  /**
   * The service registered under the name, or null.
   */
  public Object getService(String serviceName) {
    return services.get(serviceName);
  }

  /**
   * A service of the interface whose every call is first checked by the authorization interceptor
   * and then made on the service registered with that interface at the time of the call.
   *
   * @throws IllegalStateException from a call when no registered service has the interface
   */
  @SuppressWarnings("unchecked")
  public <T> T acquire(final Class<T> serviceInterface, final ServiceContextProvider serviceContextProvider,
      AuthorizationInterceptorProvider authorizationInterceptorProvider) {
    final MethodInterceptor interceptor = authorizationInterceptorProvider.getAuthorizationInterceptor(
        serviceInterface.getName(), serviceInterface);
    return (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface },
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
              case "equals":
                return proxy == args[0];
              case "hashCode":
                return System.identityHashCode(proxy);
              default:
                return serviceInterface.getName() + " service";
            }
          }
          final Object service = findService(serviceInterface, serviceContextProvider);
          return interceptor.invoke(new MethodInvocation() {
            @Override
            public Method getMethod() {
              return method;
            }

            @Override
            public Object[] getArguments() {
              return args == null ? new Object[0] : args;
            }

            @Override
            public Object proceed() throws Throwable {
              try {
                return method.invoke(service, args);
              } catch (InvocationTargetException e) {
                throw e.getCause();
              }
            }

            @Override
            public Object getThis() {
              return service;
            }

            @Override
            public AccessibleObject getStaticPart() {
              return method;
            }
          });
        });
  }

  private Object findService(Class<?> serviceInterface, ServiceContextProvider serviceContextProvider) {
    for (Object service : services.values()) {
      if (serviceInterface.isInstance(service)) {
        return service;
      }
    }
    ServiceContext serviceContext = serviceContextProvider.get();
    throw new IllegalStateException("No service " + serviceInterface.getName() + " is available (asked for " +
        (serviceContext == null ? null : serviceContext.getName()) + ")");
  }
}
