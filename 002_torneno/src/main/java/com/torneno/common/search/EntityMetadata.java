/*
 * Holds an entity's name, its identifier property and its last-modified property, with the type of
 * each. The public constructor takes the entity name from the class name and finds the
 * last-modified property through the LastModifiedProperty annotation. An annotated getter takes
 * precedence over an annotated field, and finding neither throws IllegalArgumentException. The
 * protected constructor accepts all five values directly. Static helpers and two shared Guava
 * functions pull names out of metadata objects.
 */
package com.torneno.common.search;

import com.torneno.plugins.AnnotationUtils;
import com.google.common.base.Function;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Describes an indexed entity: its name, identifier property and last-modified property.
 */
public class EntityMetadata {
  private final String entityName;
  private final String identifierPropertyName;
  private final Class<?> identifierPropertyClass;
  private final String lastModifiedPropertyName;
  private final Class<?> lastModifiedPropertyClass;

  /**
   * Takes every value as given, with no annotation lookup, so the last-modified name and class may
   * be null here; toString allows for that.
   */
  protected EntityMetadata(String entityName, String identifierPropertyName, Class<?> identifierPropertyClass,
      String lastModifiedPropertyName, Class<?> lastModifiedPropertyClass) {
    this.entityName = entityName;
    this.identifierPropertyName = identifierPropertyName;
    this.identifierPropertyClass = identifierPropertyClass;
    this.lastModifiedPropertyName = lastModifiedPropertyName;
    this.lastModifiedPropertyClass = lastModifiedPropertyClass;
  }

  public EntityMetadata(Class<?> entityClass, String identifierPropertyName, Class<?> identifierPropertyClass) {
    entityName = entityClass.getName();
    this.identifierPropertyName = identifierPropertyName;
    this.identifierPropertyClass = identifierPropertyClass;


    // Look for an annotated getter first; fall back to an annotated field.
    Method m = AnnotationUtils.findMethodWithAnnotation(entityClass, LastModifiedProperty.class);
    if (m != null) {
      // An annotated method that fails the getter check is rejected outright, with no fallback to
      // an annotated field.
      if (!isGetter(m)) {
        throw new IllegalArgumentException("The method annotated with " + LastModifiedProperty.class.getSimpleName() +
            " must be a getter. annotatedMethod=" + m);
      }

      // For example, getModifiedOn yields the property name modifiedOn.
      lastModifiedPropertyName = getPropertyNameFromGetterMethod(m);
      // The property type comes from the getter's return type, not from any backing field.
      lastModifiedPropertyClass = m.getReturnType();
    } else {
      Field f = AnnotationUtils.findFieldWithAnnotation(entityClass, LastModifiedProperty.class);
      // With neither an annotated getter nor an annotated field, construction fails, so every
      // instance built by this constructor has a last-modified property.
      if (f == null) {
        throw new IllegalArgumentException("The class " + entityClass.getName()
            + " doesn't have a field or getter method annotated with @LastModifiedProperty.");
      }
      lastModifiedPropertyName = f.getName();
      lastModifiedPropertyClass = f.getType();
    }
  }

  private static boolean isGetter(Method m) {
    // Basic check: only "get"-prefixed, no-arg, non-void methods count; "is" getters are not recognized.
    return (m.getName().startsWith("get") &&
        m.getParameterTypes().length == 0 && !void.class.equals(m.getReturnType()));
  }

  private static String getPropertyNameFromGetterMethod(Method m) {
    String name = m.getName();
    // Lowercases the character right after the three-letter get prefix and appends the rest of the
    // name; the builder is sized to the full method name, which is always enough.
    return new StringBuilder(name.length())
        .append(Character.toLowerCase(name.charAt(3)))
        .append(name.substring(4))
        .toString();
  }

  public String getEntityName() {
    return entityName;
  }

  public String getIdentifierPropertyName() {
    return identifierPropertyName;
  }

  public Class<?> getIdentifierPropertyClass() {
    return identifierPropertyClass;
  }

  public String getLastModifiedPropertyName() {
    return lastModifiedPropertyName;
  }

  public Class<?> getLastModifiedPropertyClass() {
    return lastModifiedPropertyClass;
  }

  @Override
  public String toString() {
    // Only the last-modified class is null-guarded and shortened to its simple name. The
    // identifier class prints through Class.toString, for example class java.lang.Long.
    String lastModifiedPropClsStr = lastModifiedPropertyClass == null ? null : lastModifiedPropertyClass.getSimpleName();
    return "[" +
        entityName +
        ": idProp=" + identifierPropertyName +
        ", idPropClass=" + identifierPropertyClass +
        ", modTsProp=" + lastModifiedPropertyName +
        ", modTsPropClass=" + lastModifiedPropClsStr +
        "]";
  }

  /**
   * Names come out in the collection's iteration order, with duplicates kept.
   */
  public static List<String> getEntityNames(Collection<EntityMetadata> entityMds) {
    List<String> entityNames = new ArrayList<String>();
    for (EntityMetadata entityMd : entityMds) {
      entityNames.add(entityMd.getEntityName());
    }
    return entityNames;
  }

  /**
   * Stateless shared function returning one entity name per metadata object; a null input would
   * throw NullPointerException.
   */
  public static final Function<EntityMetadata, String> selectEntityName = new Function<EntityMetadata, String>() {
    @Override
    public String apply(EntityMetadata input) {
      return input.getEntityName();
    }
  };

  public static final Function<EntityMetadata, String> selectIdPropName = new Function<EntityMetadata, String>() {
    @Override
    public String apply(EntityMetadata input) {
      return input.getIdentifierPropertyName();
    }
  };

}
