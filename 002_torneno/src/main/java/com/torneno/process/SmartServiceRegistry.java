package com.torneno.process;

/**
 * Gives smart services the objects their constructors ask for: a smart service declares the
 * services it uses as constructor parameters, and the registry supplies one of each type.
 */
public interface SmartServiceRegistry {

  /**
   * The object to pass for a constructor parameter of the given type, or null when the registry has
   * none.
   */
  Object getDependency(Class<?> type);
}
