/*
 * Rejects MasterDetailLayout components whose master or detail field is null, naming the missing
 * field in the error. A valid component is returned unchanged.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class MasterDetailLayoutValidator extends Validator {
    private static Set<String> COMPONENT_NAMES;
    private static final String MASTER_FIELD = "master";
    private static final String DETAIL_FIELD = "detail";

    @Override
    public Record validate(Record component, AppianScriptContext ctx) {
        // master is checked first, so when both fields are null the error names master only.
        if (null == component.get(MASTER_FIELD)) {
          throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_MASTER_DETAIL_LAYOUT_NULL_FIELD, new Object[]{MASTER_FIELD});
        }
        if (null == component.get(DETAIL_FIELD)) {
          throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_MASTER_DETAIL_LAYOUT_NULL_FIELD, new Object[]{DETAIL_FIELD});
        }
        return component;
    }

    @Override public Set<String> getComponentNames() {
        return COMPONENT_NAMES;
    }

    static {
        COMPONENT_NAMES = Collections.singleton("MasterDetailLayout");
    }
}
