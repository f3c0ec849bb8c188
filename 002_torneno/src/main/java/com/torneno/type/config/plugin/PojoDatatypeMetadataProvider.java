package com.torneno.type.config.plugin;

import java.util.Set;

/**
 * Gives the Java classes that back datatypes (each annotated with its XmlType name) and the
 * validator of each.
 */
public interface PojoDatatypeMetadataProvider {

  Set<Class<?>> getClasses();

  /**
   * The validator class for values of the datatype backed by the class, or null if they are not
   * validated.
   */
  Class<?> getValidator(Class<?> clazz);
}
