package com.torneno.core.expr.portable;

import com.torneno.services.ServiceContext;

/**
 * Finds the implementation of a service interface to use for an evaluation.
 */
public interface ServiceMatch {

  /**
   * @return the implementation, or null when there is none
   */
  <T> T findServiceMatch(ServiceContext serviceContext, Class<T> serviceInterface);

  /**
   * @param name the name of the service, for interfaces that have several named implementations
   * @return the implementation, or null when there is none
   */
  <T> T findServiceMatch(ServiceContext serviceContext, String name, Class<T> serviceInterface);
}
