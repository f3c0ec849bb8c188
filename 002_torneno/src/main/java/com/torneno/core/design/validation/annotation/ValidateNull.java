/*
 * Runtime-visible annotation for fields and methods, tagged with priority -1000 so it is processed
 * before annotations left at the default priority of 0, since processing runs in ascending
 * priority order.
 */
package com.torneno.core.design.validation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Warning: be very careful about accidentally creating annotation cycles!
 */
@ValidatePriority(-1000)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface ValidateNull {
      public String value() default "";
      public String appendValue() default "";

      // Element strings pair up like value and appendValue, and all four default to empty.
      public String element() default "";
      public String appendElement() default "";
}
