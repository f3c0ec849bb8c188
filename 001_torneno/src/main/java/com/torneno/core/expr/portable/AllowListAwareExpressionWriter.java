/*
 * Bridges the generic ExpressionWriter convert to an overload that also receives a set of
 * qualified CDT names, so subclasses implement only that overload.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.AppianScriptContext;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public abstract class AllowListAwareExpressionWriter extends ExpressionWriter {
    @Override
    public String convert(final Type elementType, final Object forbiddenField, final Value value, final int wrapPrimitives, final Map<Type, String> wrapperRuleMap, final Map<Type, ExpressionWriter> converters, final AppianScriptContext asc, final Type castTo) {
        // The element type and forbiddenField are dropped and cdtsToAllowList is passed as null,
        // so calls through the base signature carry no allow-list.
        return convert(value, wrapPrimitives, wrapperRuleMap, converters, null, asc, castTo);
    }

    public abstract String convert(final Value value, final int wrapPrimitives, final Map<Type, String> wrapperRuleMap, final Map<Type, ExpressionWriter> converters, final Set<QName> cdtsToAllowList, final AppianScriptContext asc, final Type castTo);
}
