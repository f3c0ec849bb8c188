/*
 * Binds named typed values, or one field-addressable value, under the DATA domain by passing that
 * domain and the data to the parent bindings constructor.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.NamedTypedValue;

/**
 * Bindings for data values in the DATA domain.
 */
public class DataBindings extends AppianBindings {
  public DataBindings(NamedTypedValue... data) {
    super(Domain.DATA, data);
  }

  public DataBindings(Value<? extends FieldAddressable> data) {
    super(Domain.DATA, data);
  }
}
