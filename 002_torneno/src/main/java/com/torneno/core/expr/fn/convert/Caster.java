/*
 * Declares a uniform function whose scalar and list input and output types are fixed by its
 * constructor; its eval methods return the argument unchanged, so any conversion comes from the
 * base class handling of the declared types.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformFunction;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Caster extends UniformFunction implements Constants {

  public Caster(Type scalarType) throws InvalidTypeException {
    // The list type comes from the scalar type, and deriving it can raise InvalidTypeException.
    this(scalarType, scalarType.listOf());
  }

  public Caster(Type scalarType, Type listType) {
    super(false, scalarType, listType, scalarType, listType);
  }

  @Override
  public Value evalScalar(Value argument, AppianScriptContext context, UniformFunctionParameters params) {
    return argument;
  }

  @Override
  public Value evalList(Value argument, AppianScriptContext context, UniformFunctionParameters params) {
    return argument;
  }
}
