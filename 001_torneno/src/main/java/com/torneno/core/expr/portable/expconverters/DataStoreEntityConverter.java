/*
 * Writes a data store entity value as expression text. A non-null value is quoted and passed, with
 * the entity type reference, to fn!cast. A null value becomes a cast of null to that type, and no
 * other argument changes the result.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class DataStoreEntityConverter extends ExpressionWriter {

    
    private final static String typeName = "DataStoreEntity";
        

    @Override
    public String convert(Type type, Object value, Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext context,
            Type forcedCastType) {
        
        String dataStoreEntityTypeReference = "'type!{http://www.appian.com/ae/types/2009}DataStoreEntity'";

        // Quote the value if there is one, otherwise write null
        String dataStoreEntityValue = (value == null || type.isNull(value)) ? "null" : "\"" + value + "\"";

        // For example, a value 7 gives fn!cast of the type reference with "7" as its second
        // argument; the value's toString text is placed between double quotes as is.
        return "fn!cast('type!{http://www.appian.com/ae/types/2009}DataStoreEntity', " + dataStoreEntityValue + ")";
    }
}
