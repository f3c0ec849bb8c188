package com.torneno.suite.cfg;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one shared instance of each configuration class, created on first request through
 * the class's public no-argument constructor.
 */
public final class ConfigurationFactory {
  private static final Map<Class<?>, Object> CONFIGURATIONS = new HashMap<Class<?>, Object>();

  private ConfigurationFactory() {
  }

  /**
   * The shared instance of the configuration class. A constructor that asks for another
   * configuration is served too, since the lock is reentrant.
   *
   * @throws IllegalArgumentException when the class cannot be instantiated
   */
  public static synchronized <T> T getConfiguration(Class<T> configurationClass) {
    Object configuration = CONFIGURATIONS.get(configurationClass);
    if (configuration == null) {
      try {
        configuration = configurationClass.getConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("Cannot create the configuration " + configurationClass.getName(), e);
      }
      CONFIGURATIONS.put(configurationClass, configuration);
    }
    return configurationClass.cast(configuration);
  }

  /**
   * The class names of the configurations created so far.
   */
  public static synchronized String[] getConfigurationNames() {
    String[] names = new String[CONFIGURATIONS.size()];
    int i = 0;
    for (Class<?> configurationClass : CONFIGURATIONS.keySet()) {
      names[i++] = configurationClass.getName();
    }
    return names;
  }
}
