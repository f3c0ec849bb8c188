package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;

/**
 * Replaces the hidden, transient data types that stand for record types by the record types
 * themselves.
 */
public interface RecordTypeUnwrapper {

  Rule unwrapHiddenTypes(Rule rule);

  /**
   * @return the record type with the uuid, as a typed value
   */
  PortableTypedValue unwrapRecordTypeUuid(String recordTypeUuid);

  Value unwrapRecordTypeValue(Value value);
}
