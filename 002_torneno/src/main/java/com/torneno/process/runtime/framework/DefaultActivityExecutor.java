/*
 * validate and execute meet in prepare, which builds the instance, sets every input once and keeps
 * the instance in a field. Calling validate first therefore lets execute reuse the same prepared
 * instance before it calls run and reads the outputs. Private helpers choose the constructor, find
 * setters and getters, convert values and unwrap reflection exceptions. Problems with the class or
 * its inputs surface as IllegalArgumentException, which validate turns into a message and execute
 * lets propagate.
 */
package com.torneno.process.runtime.framework;

import com.torneno.process.SmartServiceRegistry;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ActivityReturnVariable;
import com.torneno.suiteapi.process.framework.ActivityExecutionMetadata;
import com.torneno.suiteapi.process.framework.AppianSmartService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.Arrays;

/**
 * Runs a smart service class: makes an instance (its constructor parameters are the service
 * context, the metadata, or objects of the registry), sets each input parameter through the setter
 * named as it (case ignored), calls run(), and reads each output through the getter named as it.
 */
public class DefaultActivityExecutor implements ActivityExecutor {

  private final ActivityExecutionMetadata metadata;
  private final Class<? extends AppianSmartService> activityClass;
  private final ServiceContext serviceContext;
  private final SmartServiceRegistry smartServiceRegistry;

  /**
   * Set only once prepare has built the instance and set every input; until then it is null, and
   * prepare builds anew.
   */
  private AppianSmartService instance;

  public DefaultActivityExecutor(ActivityExecutionMetadata metadata, Class<? extends AppianSmartService> activityClass,
      ServiceContext serviceContext, SmartServiceRegistry smartServiceRegistry) {
    this.metadata = metadata;
    this.activityClass = activityClass;
    this.serviceContext = serviceContext;
    this.smartServiceRegistry = smartServiceRegistry;
  }

  /**
   * Overridable so a subclass can supply the class another way; this version only returns the
   * field and never throws.
   */
  protected Class<? extends AppianSmartService> getActivityClass() throws ClassNotFoundException {
    return activityClass;
  }

  public ActivityExecutionMetadata getMetadata() {
    return metadata;
  }

  /**
   * Makes the instance and sets its inputs.
   *
   * @return the first problem found (no usable constructor, an input without a setter or of the
   *     wrong type), or null
   */
  @Override
  public String validate() throws Exception {
    // Any IllegalArgumentException becomes the returned message, including one from Method.invoke
    // on a bad argument or one a setter throws itself, since rethrow unwraps it; other exceptions
    // propagate.
    try {
      prepare();
      return null;
    } catch (IllegalArgumentException e) {
      instance = null;
      return e.getMessage();
    }
  }

  @Override
  public ActivityReturnVariable[] execute() throws Exception {
    // Reuses the instance a successful validate left, so inputs are not set twice; without a prior
    // validate, preparation failures are thrown here.
    prepare();
    instance.run();
    // The array from the metadata is filled and returned as is; an output with no matching getter
    // keeps the value it already had.
    ActivityReturnVariable[] outputs = metadata.getReturnVariables();
    for (ActivityReturnVariable output : outputs) {
      // For an output named total, both getTotal and isTotal match, and whichever getMethods lists
      // first is used.
      Method getter = findMethod(instance.getClass(), output.getName(), 0, "get", "is");
      if (getter != null) {
        output.setValue(invoke(getter, instance));
      }
    }
    return outputs;
  }

  private void prepare() throws Exception {
    if (instance != null) {
      return;
    }
    // Inputs are set on a local instance that reaches the field only after all succeed, so a
    // failure midway leaves no half-set instance behind.
    AppianSmartService created = newInstance(getActivityClass());
    for (ActivityClassParameter input : metadata.getParameters()) {
      // An input named amount matches setAmount or setamount, provided the method takes exactly
      // one parameter.
      Method setter = findMethod(created.getClass(), input.getName(), 1, "set");
      if (setter == null) {
        throw new IllegalArgumentException("The smart service " + created.getClass().getName()
            + " has no input named " + input.getName());
      }
      invoke(setter, created, convert(input.getName(), input.getValue(), setter.getParameterTypes()[0]));
    }
    instance = created;
  }

  private AppianSmartService newInstance(Class<? extends AppianSmartService> type) throws Exception {
    if (type == null || Modifier.isAbstract(type.getModifiers())) {
      throw new IllegalArgumentException("Not a smart service class that can run: " + type);
    }
    Constructor<?>[] constructors = type.getConstructors();
    // Constructors with the most parameters are tried first, so (ServiceContext,
    // ActivityExecutionMetadata) wins over a no-argument one when both can be supplied; the sort
    // is stable, so ties keep getConstructors' order.
    Arrays.sort(constructors, Comparator.comparingInt((Constructor<?> c) -> c.getParameterCount()).reversed());
    for (Constructor<?> constructor : constructors) {
      // A null means some parameter type could not be supplied, and the next constructor is tried.
      Object[] args = resolve(constructor.getParameterTypes());
      if (args != null) {
        try {
          return (AppianSmartService) constructor.newInstance(args);
        } catch (InvocationTargetException e) {
          // An exception thrown by the constructor itself is unwrapped and thrown, not taken as a
          // reason to try another constructor.
          throw rethrow(e);
        }
      }
    }
    throw new IllegalArgumentException("No constructor of the smart service " + type.getName()
        + " has parameters that can be supplied");
  }

  private Object[] resolve(Class<?>[] types) {
    Object[] args = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      // Order matters: a parameter type that both the context and the metadata fit, such as
      // Object, gets the service context when there is one.
      if (serviceContext != null && types[i].isInstance(serviceContext)) {
        args[i] = serviceContext;
      } else if (types[i].isInstance(metadata)) {
        args[i] = metadata;
      } else if (smartServiceRegistry != null && smartServiceRegistry.getDependency(types[i]) != null) {
        args[i] = smartServiceRegistry.getDependency(types[i]);
      } else {
        return null;
      }
    }
    return args;
  }

  private static Method findMethod(Class<?> type, String name, int parameterCount, String... prefixes) {
    if (name == null) {
      return null;
    }
    // getMethods yields only public methods, inherited ones included, so a non-public setter is
    // never found.
    for (Method method : type.getMethods()) {
      // Static methods and those with another parameter count are skipped, so a setX taking two
      // parameters never matches an input.
      if (method.getParameterCount() != parameterCount || Modifier.isStatic(method.getModifiers())) {
        continue;
      }
      for (String prefix : prefixes) {
        if (method.getName().equalsIgnoreCase(prefix + name)) {
          return method;
        }
      }
    }
    return null;
  }

  /**
   * The value as the setter's parameter type: as it is when it fits, numbers converted between
   * number types, and a null for a primitive parameter refused.
   */
  private static Object convert(String name, Object value, Class<?> type) {
    Class<?> boxed = box(type);
    if (value == null) {
      if (type.isPrimitive()) {
        throw new IllegalArgumentException("The input " + name + " must not be null");
      }
      return null;
    }
    // A value already of the boxed type passes unchanged, e.g. an Integer for an int parameter.
    if (boxed.isInstance(value)) {
      return value;
    }
    // Numbers are narrowed without range checks: a Long 300 for a byte parameter becomes 44, and
    // 1.9 for an int becomes 1.
    if (value instanceof Number) {
      Number number = (Number) value;
      if (boxed == Long.class) {
        return number.longValue();
      } else if (boxed == Integer.class) {
        return number.intValue();
      } else if (boxed == Double.class) {
        return number.doubleValue();
      } else if (boxed == Float.class) {
        return number.floatValue();
      } else if (boxed == Short.class) {
        return number.shortValue();
      } else if (boxed == Byte.class) {
        return number.byteValue();
      } else if (boxed == Boolean.class) {
        // The test uses the long value, so 2 gives true, but 0.5 truncates to 0 and gives false.
        return number.longValue() != 0;
      }
    }
    // Non-numbers are never parsed, so a String "5" for an int parameter ends here.
    throw new IllegalArgumentException("The input " + name + " is a " + value.getClass().getName()
        + ", not a " + type.getName());
  }

  private static Class<?> box(Class<?> type) {
    if (!type.isPrimitive()) {
      return type;
    }
    if (type == long.class) return Long.class;
    if (type == int.class) return Integer.class;
    if (type == double.class) return Double.class;
    if (type == float.class) return Float.class;
    if (type == boolean.class) return Boolean.class;
    if (type == short.class) return Short.class;
    if (type == byte.class) return Byte.class;
    // Only char remains once the other seven primitives have been checked.
    return Character.class;
  }

  private static Object invoke(Method method, Object target, Object... args) throws Exception {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw rethrow(e);
    }
  }

  /**
   * Errors from the called code are thrown at once; an Exception cause is returned for the caller
   * to throw, and a missing or other cause leaves the wrapper itself.
   */
  private static Exception rethrow(InvocationTargetException e) {
    Throwable cause = e.getCause();
    if (cause instanceof Error) {
      throw (Error) cause;
    }
    return cause instanceof Exception ? (Exception) cause : e;
  }
}
