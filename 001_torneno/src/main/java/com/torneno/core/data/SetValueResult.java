package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

/**
 * What setting a value through a referable gave: the new value as it was stored (after any cast)
 * and the referable to use from then on, which may be a new one when the cast type changed.
 */
public class SetValueResult<R> {
  private final Value transformedNewValue;
  private final R transformedReferable;

  public SetValueResult(Value transformedNewValue, R transformedReferable) {
    this.transformedNewValue = transformedNewValue;
    this.transformedReferable = transformedReferable;
  }

  public Value getTransformedNewValue() {
    return transformedNewValue;
  }

  public R getTransformedReferable() {
    return transformedReferable;
  }
}
