/*
 * Writes a task value as a cast expression around its string form. Null or type-null values become
 * plain null when the forced cast is already the task type. Otherwise null is wrapped in a task
 * cast.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class TaskConverter extends ExpressionWriter
{
    @Override
    public String convert(Type type, Object value, Value expressionValue, int contextSimplifyMask, Map<Type, String> wrapperRules, Map<Type, ExpressionWriter> customConverters, AppianScriptContext appianScriptContext, Type forcedCastType)
    {        
        if ((value == null) || (type.isNull(value)))
        {
            // When the surrounding context already forces a task cast, a bare null suffices. In
            // every other case the cast is kept so the null stays typed.
            return Type.TASK.equals(forcedCastType) ? "null" : displayCastExpression(Type.TASK, "null", contextSimplifyMask, forcedCastType);
        }
        // Non-null values are cast using String.valueOf of the raw value.
        return displayCastExpression(Type.TASK, String.valueOf(value), contextSimplifyMask, forcedCastType);
    }
}
