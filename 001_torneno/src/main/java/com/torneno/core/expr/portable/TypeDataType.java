/*
 * Runtime-retained marker for methods, types and parameters, bound through the suiteapi Type
 * annotation to the qualified name formed by its two constants; @Inherited carries it to
 * subclasses of annotated classes.
 */
package com.torneno.core.expr.portable;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER })
@com.torneno.suiteapi.type.Type(namespace = TypeDataType.APPIAN_NAMESPACE, name = TypeDataType.LOCAL_PART)
public @interface TypeDataType {
  String APPIAN_NAMESPACE = "http://www.appian.com/ae/types/2009";
  String LOCAL_PART = "Type";
}
