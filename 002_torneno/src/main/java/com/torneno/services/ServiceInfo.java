package com.torneno.services;

import com.google.common.primitives.Primitives;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How a service registered by name is made for each caller: by a constructor of the service class
 * or by a factory method, called with the registered parameters, then given the registered
 * property values.
 */
public class ServiceInfo {

  /**
   * The registration of the service: the name of its factory method, if it has one.
   */
  public static class Config {
    private final String factoryMethodName;

    Config(String factoryMethodName) {
      this.factoryMethodName = factoryMethodName;
    }

    public String getFactoryMethodName() {
      return factoryMethodName;
    }
  }

  private final Config config;
  private final Class<?> factoryClass;
  private final Method factoryMethod;
  private final Constructor<?> constructor;
  private final Object[] functionParameters;
  private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

  private ServiceInfo(Config config, Class<?> factoryClass, Method factoryMethod, Constructor<?> constructor,
      Object[] functionParameters) {
    this.config = config;
    this.factoryClass = factoryClass;
    this.factoryMethod = factoryMethod;
    this.constructor = constructor;
    this.functionParameters = functionParameters;
  }

  /**
   * A service made by the public constructor of the service class that takes the parameters.
   */
  public static ServiceInfo forConstructor(Class<?> serviceClass, Object... parameters) throws NoSuchMethodException {
    return new ServiceInfo(new Config(null), null, null, findConstructor(serviceClass, parameters), parameters);
  }

  /**
   * A service made by the named public method of the factory class that takes the parameters.
   */
  public static ServiceInfo forFactory(Class<?> factoryClass, String factoryMethodName, Object... parameters)
      throws NoSuchMethodException {
    return new ServiceInfo(new Config(factoryMethodName), factoryClass,
        findMethod(factoryClass, factoryMethodName, parameters), null, parameters);
  }

  private static Constructor<?> findConstructor(Class<?> serviceClass, Object[] parameters)
      throws NoSuchMethodException {
    try {
      return serviceClass.getConstructor(types(parameters));
    } catch (NoSuchMethodException e) {
      for (Constructor<?> candidate : serviceClass.getConstructors()) {
        if (accepts(candidate.getParameterTypes(), parameters)) {
          return candidate;
        }
      }
      throw e;
    }
  }

  private static Method findMethod(Class<?> factoryClass, String factoryMethodName, Object[] parameters)
      throws NoSuchMethodException {
    try {
      return factoryClass.getMethod(factoryMethodName, types(parameters));
    } catch (NoSuchMethodException e) {
      for (Method candidate : factoryClass.getMethods()) {
        if (candidate.getName().equals(factoryMethodName) && accepts(candidate.getParameterTypes(), parameters)) {
          return candidate;
        }
      }
      throw e;
    }
  }

  private static boolean accepts(Class<?>[] formal, Object[] parameters) {
    if (formal.length != parameters.length) {
      return false;
    }
    for (int i = 0; i < formal.length; i++) {
      if (!Primitives.wrap(formal[i]).isInstance(parameters[i])) {
        return false;
      }
    }
    return true;
  }

  private static Class<?>[] types(Object[] parameters) {
    Class<?>[] types = new Class<?>[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      types[i] = parameters[i].getClass();
    }
    return types;
  }

  /**
   * Sets a value to give the writable property of that name of each service made.
   */
  public ServiceInfo withProperty(String name, Object value) {
    properties.put(name, value);
    return this;
  }

  public Config getConfig() {
    return config;
  }

  public Object[] getFunctionParameters() {
    return functionParameters;
  }

  public Class<?> getFactoryClass() {
    return factoryClass;
  }

  public Method getFactoryMethod() {
    return factoryMethod;
  }

  public Constructor<?> getConstructor() {
    return constructor;
  }

  public Map<String, Object> getProperties() {
    return Collections.unmodifiableMap(properties);
  }

  /**
   * Gives the service the registered property values.
   *
   * @throws IntrospectionException when the service has no writable property of a registered name
   */
  public void populateProperties(Object service) throws IntrospectionException, IllegalAccessException,
      InvocationTargetException {
    if (properties.isEmpty()) {
      return;
    }
    BeanInfo beanInfo = Introspector.getBeanInfo(service.getClass());
    for (Map.Entry<String, Object> property : properties.entrySet()) {
      Method writeMethod = null;
      for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
        if (descriptor.getName().equals(property.getKey())) {
          writeMethod = descriptor.getWriteMethod();
        }
      }
      if (writeMethod == null) {
        throw new IntrospectionException("The service " + service.getClass().getName() + " has no writable property " + property.getKey());
      }
      writeMethod.invoke(service, property.getValue());
    }
  }
}
