package com.torneno.type.annotation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;

/**
 * Checks the values of a system type backed by a Java class, named by the {@link Validate}
 * annotation of that class.
 */
public interface Validator {

  /**
   * Checks a value of the type.
   * @return a record to use in place of the given one, or null to keep the given one
   */
  Record validate(Record record, AppianScriptContext context);
}
