/*
 * Expression function that reports whether any data stores are impacted by a given data type. It
 * asks the data store schema service, which is looked up from the application context. The single
 * argument must be typed integer or datatype. Its value is read as an Integer and widened to a
 * long id before the call, and the service's answer is returned as a boolean value.
 */
package com.torneno.core.expr.server.fn.dtd;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.external.DataStoreSchemaService;
import com.google.common.annotations.VisibleForTesting;

public class HasImpactedDataStores extends Function {
    public static final Id FUNCTION_ID = new Id(Domain.SYS, "hasImpactedDataStores");

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);

        Value<?> datatypeValue = value[0];
        Type<?> datatypeValueType = datatypeValue.getType();
        // This only checks the declared type; both accepted types are then read as an Integer.
        if (!Type.INTEGER.equals(datatypeValueType) && !Type.DATATYPE.equals(datatypeValueType)) {
            throw new IllegalArgumentException("Invalid type: " + datatypeValueType +
                    "; expected " + Type.DATATYPE + " or " + Type.INTEGER);
        }

        Long datatypeId = ((Integer)datatypeValue.getValue()).longValue();
        boolean hasImpactedDS = getDataStoreSchemaService().hasImpactedDataStores(datatypeId);
        return API.typedValueToValue(new TypedValue(AppianTypeLong.BOOLEAN, hasImpactedDS));
    }

    @VisibleForTesting
    DataStoreSchemaService getDataStoreSchemaService() {
        return ApplicationContextHolder.getBean(DataStoreSchemaService.class);
    }
}
