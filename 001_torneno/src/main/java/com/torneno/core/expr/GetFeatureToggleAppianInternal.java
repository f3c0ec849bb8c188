package com.torneno.core.expr;

import com.torneno.core.Constants;
import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortablePreconditions;

/**
 * This function is a public signature.
 *
 * Reads boolean feature toggles; an optional "appian.feature." prefix on the key is ignored.
 *
 * A boolean default value may be given; without one, an unset toggle returns false.
 */
public class GetFeatureToggleAppianInternal extends PublicSignature {

    public static final String FN_NAME = "getfeaturetoggle_appian_internal";

    private static final String APPIAN_FEATURE_PREFIX_DOT = "appian.feature.";
    private static final int TOGGLE_KEY_INDEX = 0;
    private static final int FALLBACK_VALUE_INDEX = 1;

    public GetFeatureToggleAppianInternal() {
        // Only one or two arguments are accepted, because check() below caps the count at two.
        super(Type.VARIANT, new Type[]{Type.STRING, Type.VARIANT, Type.TYPE});
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        super.check(value, /**min*/1, /**max**/2);

        // A null key fails with this message instead of falling back to a default.
        String propName = PortablePreconditions.checkNotNull(
            (String) value[TOGGLE_KEY_INDEX].getValue(),
            FN_NAME + " requires a non-null property name."
        );

        //fallback/default values

        Object fallbackArg = null; /* no default value given means false */
        if (value.length >= 2) {
            Value fallbackRuntimeValue = value[FALLBACK_VALUE_INDEX].getRuntimeValue(); //make sure we get rid of intermediate reference
            fallbackArg = fallbackRuntimeValue.getValue();

            Type defaultValueType = fallbackRuntimeValue.getType();
            // A null fallback is accepted and cast to boolean storage. Any other non-boolean
            // fallback throws before a toggle is read.
            if (Value.isNull(fallbackRuntimeValue)) {
                //Cast null-value to Type.BOOLEAN if the value is null
                fallbackArg = Type.BOOLEAN.castStorage(fallbackRuntimeValue, context.getSession());
            } else if (!defaultValueType.equals(Type.BOOLEAN)) { //only support boolean at this time.
                throw new IllegalArgumentException("The default value did not match the return type. Expected Boolean but received "
                    + defaultValueType + ".");
            }
        }

        //strip the optional prefix
        if (propName.startsWith(APPIAN_FEATURE_PREFIX_DOT)) {
            propName = propName.substring(APPIAN_FEATURE_PREFIX_DOT.length());
        }

        EvaluatorFeatureToggles featureToggles = context.getExpressionEnvironment().getEvaluatorFeatureTogglesProvider().getFeatureToggles();
        // Only a value equal to BOOLEAN_TRUE counts as true. A missing fallback, a cast null or
        // any other value all give false.
        boolean fallbackBool = fallbackArg != null && fallbackArg.equals(Constants.BOOLEAN_TRUE);
        boolean retVal = featureToggles.getBoolean(propName, fallbackBool);

        return retVal ? Value.TRUE : Value.FALSE;
    }
}
