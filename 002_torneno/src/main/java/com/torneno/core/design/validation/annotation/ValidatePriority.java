package com.torneno.core.design.validation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Use this annotation to annotate another annotation to specify the order
 * in which to run the processor for that annotation. These will get run in
 * ascending order of priority, with any annotation not annotated with this
 * annotation defaulting to a priority of 0. If priorities are the same then order is not guaranteed.</p>
 * 
 * <p>For example, {@link ValidateNull} is annotated with {@code @ValidatePriority(-1000)}.</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.TYPE })
public @interface ValidatePriority {

  /**
   * @return priority for the annotation.
   */
  public int value() default 0;
}
