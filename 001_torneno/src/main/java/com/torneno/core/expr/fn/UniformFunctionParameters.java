package com.torneno.core.expr.fn;

import com.torneno.core.expr.portable.Type;

/**
 * The types a uniform function works with: the scalar and list types its arguments are cast to,
 * the scalar and list types of its result, whether null arguments are rejected, and the result
 * element given for a null argument.
 *
 * @param <T> the result element type
 */
public class UniformFunctionParameters<T> {

  private final boolean nullCheck;
  private final Type scalarType;
  private final Type listType;
  private final Type returnType;
  private final Type returnListType;
  private final T returnValueForNullArguments;

  public UniformFunctionParameters(boolean nullCheck, Type scalarType, Type listType, Type returnType,
      Type returnListType, T returnValueForNullArguments) {
    this.nullCheck = nullCheck;
    this.scalarType = scalarType;
    this.listType = listType;
    this.returnType = returnType;
    this.returnListType = returnListType;
    this.returnValueForNullArguments = returnValueForNullArguments;
  }

  public boolean isNullCheck() {
    return nullCheck;
  }

  public Type getScalarType() {
    return scalarType;
  }

  public Type getListType() {
    return listType;
  }

  public Type getReturnType() {
    return returnType;
  }

  public Type getReturnListType() {
    return returnListType;
  }

  public T getReturnValueForNullArguments() {
    return returnValueForNullArguments;
  }
}
