package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Stands for the value of a variable whose asynchronous evaluation has not finished yet. Its
 * storage throws AsyncValueSignal wherever the value itself would be needed.
 */
public class AsyncValue extends Value<Object> {
  private static final long serialVersionUID = 1L;

  public AsyncValue() {
    super(Type.ASYNC_VALUE, null);
  }
}
