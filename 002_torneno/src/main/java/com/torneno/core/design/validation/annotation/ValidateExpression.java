package com.torneno.core.design.validation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to specify expression validation for a property. The property must have a string type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface ValidateExpression {
  /**
   * Specify expression here.
   */
  public String value() default "";

  //Whether a by-reference value is forbidden
  public boolean forbidByReference() default false;
  
  //Additional parameter appended to the message
  public String append() default "";
  
  //Whether the validation applies only to values with the expression prefix
  public boolean onlyOnPrefix() default false;
  
  //Domain value that is not allowed in the expression
  public String disallowedDomainValue() default "";
  
  //Additional parameter appended to the message for a disallowed domain value
  public String disallowedDomainAppend() default "";
}
