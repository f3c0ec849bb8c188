/*
 * Implements the keyword form of update (data, index, value). Outside a sys rule it takes exactly
 * three arguments. Inside a sys rule it takes three or more, and every middle argument becomes one
 * index. The parameters are type-checked first, and Data.update then runs in a mode chosen by
 * whether the call is inside a sys rule. supportsVariants returns false, so the function is not
 * treated as a variant.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Set;

public class Update_v1 extends PublicFunction  {
    public static final String FN_NAME = "update";

    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public String[] getKeywords() {
        return new String [] {"data", "index", "value"};
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        boolean insideSysRule = evalPath.isInsideSysRule();
        // Only sys rules may pass extra index arguments; any other caller is limited to data,
        // index and value.
        int maxParams = insideSysRule ? Integer.MAX_VALUE : 3;
        check(value, 3 , maxParams);
        // This runs after check, because validation reads parameters[1] and so needs at least two
        // arguments.
        validateParameterTypes(value, context);
        Value originalValue = value[0];
        // For (d, "a", 2, x) inside a sys rule, idx is ["a", 2] and x is the new value.
        Value[] idx = Arrays.copyOfRange(value, 1, value.length-1);
        try {
            UpdateMode updateMode = insideSysRule ? UpdateMode.UPDATE_V1_SYSTEM : UpdateMode.UPDATE_V1;
            return Data.update(originalValue, idx, value[value.length-1], updateMode, context.getSession());
        } catch (InvalidTypeException e) {
            throw new FunctionException("Invalid type: " + e.getMessage(), e);
        }
    }

    /**
     * Ensures that this function is not treated as a variant.
     * @return false
     */
    @Override
    public boolean supportsVariants() {
        return false;
    }

    private static void validateParameterTypes(Value[] parameters, AppianScriptContext context) {
        Value dataParameter = parameters[0];
        Type dataParameterType = dataParameter.getType();
        Value keyParameter = parameters[1];
        Type keyParameterType = keyParameter.getType();

        // The data must be a list, a record type, a dictionary, a map or a record proxy type.
        // Otherwise the error names the type in the caller's locale.
        if (!(dataParameterType.isListType() || dataParameterType.isRecordType() || Type.isOneOf(dataParameterType, Type.DICTIONARY,Type.MAP)
                || RecordProxyDatatypeUtils.isRecordProxyDatatype(dataParameterType))) {
            ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
            throw new AppianRuntimeException(ErrorCode.UPDATE_DATA_PARAM_TYPE, 
                    TypenameForDisplay.typeToStringWithControl(dataParameterType, context.getLocale(), control));
        }

        // An empty list of variant given a non-null text key is rejected with the key shown,
        // rather than being updated.
        if (Value.isEmptyList(dataParameter) && dataParameterType.equals(Type.LIST_OF_VARIANT) && keyParameterType.equals(Type.STRING) && keyParameter.isNull() == false ) {
            throw new AppianRuntimeException(ErrorCode.UPDATE_KEY_PARAM_TYPE, keyParameter.toString());
        }
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
