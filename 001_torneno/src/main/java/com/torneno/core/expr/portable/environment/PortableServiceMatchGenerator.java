/*
 * Answers service lookups from a hand-filled map keyed by class. putMock registers an object under
 * a class and replaces any earlier one. Each ServiceMatch returned by newServiceMatch reads the
 * same live map, so registrations made later are visible to matches already created. The service
 * context and the name argument are ignored, and an unregistered interface yields null.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.portable.ServiceMatch;
import com.torneno.services.ServiceContext;

import java.util.HashMap;
import java.util.Map;

public class PortableServiceMatchGenerator implements ServiceMatchGenerator {

  private final Map<Class,Object> dependencies = new HashMap<>();

  public void putMock(Class k, Object v) {
    dependencies.put(k,v);
  }

  @Override
  public ServiceMatch newServiceMatch() {
    return new ServiceMatch() {
      @Override
      public <T> T findServiceMatch(ServiceContext serviceContext, Class<T> serviceInterface) {
        return (T) dependencies.get(serviceInterface);
      }

      @Override
      public <T> T findServiceMatch(ServiceContext serviceContext, String name, Class<T> serviceInterface) {
        return (T) dependencies.get(serviceInterface);
      }
    };
  }
}
