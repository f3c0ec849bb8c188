/*
 * Binds two record-variable ids, one to a value and one to a field-addressable value, with
 * record-variable as the default domain.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

public final class RecordVariableBindings extends AppianBindings {

  public static final Domain DEFAULT_DOMAIN = Domain.RECORD_VARIABLE;
  public static final Id RV_ID = new Id(Domain.RECORD_VARIABLE, "identifier");
  public static final Id RV_RECORD = new Id(Domain.RECORD_VARIABLE, "record");


  public RecordVariableBindings(Value value, Value<? extends FieldAddressable> fieldAddressableValue) {
    // The default domain is passed first, and only then are the two values bound under their ids.
    super(DEFAULT_DOMAIN);
    set(RV_ID, value);
    set(RV_RECORD, fieldAddressableValue);
  }
}
