/*
 * Binds named typed values, or one field-addressable value, under the RECORD_FIELD domain by
 * passing that domain to the parent constructor.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.NamedTypedValue;

/**
 * Bindings for field values in the record field domain.
 */
public class RecordFieldBindings extends AppianBindings {
  /**
   * Same domain the constructors pass, exposed for callers resolving record fields.
   */
  public static final Domain DEFAULT_DOMAIN = Domain.RECORD_FIELD;

  public RecordFieldBindings(NamedTypedValue... data) {
    super(Domain.RECORD_FIELD, data);
  }

  public RecordFieldBindings(Value<FieldAddressable> data) {
    super(Domain.RECORD_FIELD, data);
  }
}
