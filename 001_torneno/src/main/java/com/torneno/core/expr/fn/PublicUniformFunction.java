package com.torneno.core.expr.fn;

import com.torneno.core.expr.portable.Type;

/**
 * A {@link UniformFunction} that can be invoked by any user, not only from system rules.
 *
 * @param <S> the argument element type
 * @param <T> the result element type
 */
public abstract class PublicUniformFunction<S, T> extends UniformFunction<S, T> {

  public PublicUniformFunction(boolean nullCheck, Type scalarType, Type listType, Type returnType,
      Type returnListType, T returnValueForNullArguments) {
    super(nullCheck, scalarType, listType, returnType, returnListType, returnValueForNullArguments);
  }

  public PublicUniformFunction(boolean nullCheck, Type scalarType, Type listType, Type returnType,
      Type returnListType) {
    super(nullCheck, scalarType, listType, returnType, returnListType);
  }

  @Override
  public boolean isSystemOnly() {
    return false;
  }
}
