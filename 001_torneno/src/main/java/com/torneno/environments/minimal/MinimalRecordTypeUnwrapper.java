/*
 * Passes rules and record values back unchanged. A record type UUID lookup is answered with a
 * typed value of the record type datatype, built by the environment's Thunk.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordTypeConstants;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.RecordTypeUnwrapper;
import com.torneno.core.expr.rule.Rule;

public class MinimalRecordTypeUnwrapper implements RecordTypeUnwrapper {

  @Override
  public Rule unwrapHiddenTypes(Rule rule) {
    return rule;
  }

  @Override
  public PortableTypedValue unwrapRecordTypeUuid(String recordTypeUuid) {
    // The UUID is ignored. Every call returns a value of the datatype registered under
    // RecordTypeConstants.QNAME, with null content.
    Thunk thunk = EvaluationEnvironment.getThunk();
    return thunk.newTypedValue(thunk.getDatatype(RecordTypeConstants.QNAME).getId(), null);  }

  @Override
  public Value unwrapRecordTypeValue(Value val) {
    return val;
  }
}
