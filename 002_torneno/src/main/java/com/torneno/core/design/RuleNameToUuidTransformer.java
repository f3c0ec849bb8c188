/*
 * Converts an expression string into its stored form by handing it to Expression.storeExpression,
 * together with the keys of the valid process variables and a type conversion mode. The mode is
 * fixed at construction, either given by the caller or chosen from the extended type service.
 */
package com.torneno.core.design;

import com.torneno.core.Expression;
import com.torneno.core.design.validation.Location;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.type.ExtendedTypeService;

import java.util.HashSet;
import java.util.Set;

public class RuleNameToUuidTransformer extends Transformer<String> {
    private final TypeTransformer typeTransformer;

    public RuleNameToUuidTransformer() {
        this(getDefaultTypeTransformer());
    }

    public RuleNameToUuidTransformer(TypeTransformer typeTransformer) {
        super(Type.EXPR);
        this.typeTransformer = typeTransformer;
    }

    @Override
    protected String transform(String input, Set<ProcessVariable> validVariables, Location location) throws Exception {
        // Keys are lowercased and null keys skipped before they are passed on.
        Set<String> validVariableKeys = new HashSet<String>();
        for (ProcessVariable var : validVariables) {
            String key = var.getKey();
            if(key != null) {
                validVariableKeys.add(key.toLowerCase());
            }
        }
        return Expression.storeExpression(input, validVariableKeys, typeTransformer);
    }

    /**
     * The lookup happens on each no-argument construction. When the service reports the flag for
     * process models, the mode that falls back to the latest deactivated version is used.
     */
    private static TypeTransformer getDefaultTypeTransformer() {
        final ExtendedTypeService ets = (ExtendedTypeService) ServiceLocator.getService(ServiceLocator.getAdministratorServiceContext(),
                "extended-type-service");
        if (ets.isDTEEnabledForProcessModels()) {
            return TypeTransformer.TYPE_NAMESPACE_TO_TYPE_ID_FALLING_BACK_TO_LATEST_DEACTIVATED_VERSION;
        }
        else {
            return TypeTransformer.TYPE_NAMESPACE_TO_TYPE_ID;
        }
    }
}
