package com.torneno.core.expr.portable;

import com.torneno.core.HasType;
import com.torneno.core.data.Nullable;

/**
 * A read-only view of a Value: its type, whether it is null, and its typed value form.
 */
public interface ReadOnlyValue extends HasType, Nullable {
  PortableTypedValue toTypedValue();
}
