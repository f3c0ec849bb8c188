package com.torneno.core.design.validation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specify this annotation to skip all annotation-based validation for a property. This may be useful if the property is
 * a complex type that requires custom validation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface ValidateSkip {
  /**
   * Arbitrary text describing what has to be manually implemented to do true validation of a field
   */
  public String value() default "";
}
