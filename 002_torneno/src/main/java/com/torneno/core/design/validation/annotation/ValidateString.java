package com.torneno.core.design.validation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to specify string validation for a property. The property must have a string type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface ValidateString {
  /**
   * Optionally specify an error message here. Otherwise, a generic one will be provided.
   */
  public String value() default "";
  
  /**
   * Specify an additional parameter (field name) here.
   */
  public String append() default "";

  /**
   * Indicate if string must be non-blank. Default is true.
   */
  public boolean nonBlank() default true;
}
