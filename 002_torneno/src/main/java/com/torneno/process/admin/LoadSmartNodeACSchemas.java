package com.torneno.process.admin;

import com.torneno.common.config.ConfigObject;
import com.torneno.suiteapi.process.ActivityClassSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The schemas of the smart-node activity classes (smart services) the system knows, in the order
 * they were registered, with the class that runs each and the resource bundle of its texts.
 */
public class LoadSmartNodeACSchemas extends ConfigObject {

  private final Map<String, ActivityClassSchema> schemasByLocalId = Collections.synchronizedMap(new LinkedHashMap<>());
  private final Map<String, Class<?>> classesByName = new ConcurrentHashMap<>();
  private final Map<Class<?>, String> bundleNamesByClass = new ConcurrentHashMap<>();

  /**
   * Registers a schema under its local id, replacing one registered before. The activity class and
   * the bundle name may be null: the class is then loaded by the schema's class name, and the
   * bundle is named as the class.
   */
  public void register(ActivityClassSchema schema, Class<?> activityClass, String resourceBundleName) {
    schemasByLocalId.put(schema.getLocalId(), schema);
    if (activityClass != null) {
      classesByName.put(activityClass.getName(), activityClass);
      if (resourceBundleName != null) {
        bundleNamesByClass.put(activityClass, resourceBundleName);
      }
    }
  }

  public void unregister(String localId) {
    schemasByLocalId.remove(localId);
  }

  public Collection<ActivityClassSchema> getAcSchemas() {
    synchronized (schemasByLocalId) {
      return Collections.unmodifiableList(new ArrayList<>(schemasByLocalId.values()));
    }
  }

  public ActivityClassSchema getAcSchema(String localId) {
    return schemasByLocalId.get(localId);
  }

  /**
   * The class registered under the name, else the class of that name loaded by the thread's
   * context class loader.
   */
  public Class<?> getActivityClass(String javaClassName) throws ClassNotFoundException {
    Class<?> registered = classesByName.get(javaClassName);
    if (registered != null) {
      return registered;
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return Class.forName(javaClassName, true, loader != null ? loader : LoadSmartNodeACSchemas.class.getClassLoader());
  }

  /**
   * The base name of the bundle holding the texts (such as the name) of the activity class: the one
   * registered with it, else the class's own name.
   */
  public String getResourceBundleName(Class<?> activityClass) {
    String registered = bundleNamesByClass.get(activityClass);
    return registered != null ? registered : activityClass.getName();
  }
}
