package com.torneno.plugins;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds annotations on a class and its superclasses.
 */
public final class AnnotationUtils {
  private AnnotationUtils() {
  }

  /**
   * The annotation on the class, else on the nearest superclass or interface that has it, else null.
   */
  public static <A extends Annotation> A findAnnotation(Class<?> clazz, Class<A> annotationType) {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      A annotation = c.getAnnotation(annotationType);
      if (annotation != null) {
        return annotation;
      }
      for (Class<?> i : c.getInterfaces()) {
        annotation = findAnnotation(i, annotationType);
        if (annotation != null) {
          return annotation;
        }
      }
    }
    return null;
  }

  /**
   * The first method, of any visibility, declared on the class or a superclass that carries the
   * annotation, or null.
   */
  public static Method findMethodWithAnnotation(Class<?> clazz, Class<? extends Annotation> annotationType) {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.isAnnotationPresent(annotationType)) {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * The first field, of any visibility, declared on the class or a superclass that carries the
   * annotation, or null.
   */
  public static Field findFieldWithAnnotation(Class<?> clazz, Class<? extends Annotation> annotationType) {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.isAnnotationPresent(annotationType)) {
          return f;
        }
      }
    }
    return null;
  }
}
