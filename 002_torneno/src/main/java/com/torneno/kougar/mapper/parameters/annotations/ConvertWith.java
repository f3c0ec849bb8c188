package com.torneno.kougar.mapper.parameters.annotations;

import com.torneno.kougar.mapper.parameters.ParameterConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the converter that turns the annotated parameter of an engine service method into the
 * engine's form, instead of the converter registered for the parameter's class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ConvertWith {
  Class<? extends ParameterConverter> value();
}
