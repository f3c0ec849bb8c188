/*
 * Acts as a pass-through RecordTypeUnwrapper: rules and record values are returned unchanged.
 * unwrapRecordTypeUuid ignores its argument and builds, through the thunk of the current
 * evaluation environment, a null-valued typed value of the record-type datatype.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordTypeConstants;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.RecordTypeUnwrapper;
import com.torneno.core.expr.rule.Rule;

/**
 * Trivial implementation of RecordTypeUnwrapper that returns the original value instead of unwrapping any transient data type.
 */
public class IdentityRecordTypeUnwrapper implements RecordTypeUnwrapper {

    @Override
    public Rule unwrapHiddenTypes(Rule r) {
        return r;
    }

    @Override
    public PortableTypedValue unwrapRecordTypeUuid(String recordTypeUuid) {
      Thunk thunk = EvaluationEnvironment.getThunk();
      return thunk.newTypedValue(thunk.getDatatype(RecordTypeConstants.QNAME).getId(), null);
    }

    @Override
    public Value unwrapRecordTypeValue(Value newValue) {
        return newValue;
    }

}
