/*
 * Renders a variable configuration as the text of its VariableConfig.toString. The value is cast
 * and used directly, so it must be a non-null VariableConfig.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.VariableConfig;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastVariableConfigToString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    VariableConfig variableConfig = (VariableConfig) value;
    return (T) variableConfig.toString();
  }
}
