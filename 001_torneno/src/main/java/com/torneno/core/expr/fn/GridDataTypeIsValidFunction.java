/*
 * Reports whether the datatype whose id is the single argument may be used for grid columns. The
 * id is resolved through the injected TypeRetriever and reduced with typeOf before checking. Any
 * type that is not a system type is accepted, and so is a system type whose id is above 500 and
 * whose QName is in AllowedDesignerSystemCdts; every other type yields FALSE.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.TypeRetriever;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.AllowedDesignerSystemCdts;

import javax.xml.namespace.QName;

/**
 * Returns whether a grid's columns' datatypes are valid.
 *
 * Valid dataTypes are any user-defined CDTs or whitelisted system types.
 */
public final class GridDataTypeIsValidFunction extends Function {

    public static final Id FN_ID = new Id(Domain.SYS, "griddatatypeisvalid");
    private final TypeRetriever typeRetriever;

    public GridDataTypeIsValidFunction(TypeRetriever typeRetriever) {
        this.typeRetriever = typeRetriever;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Exactly one argument is allowed; any other count throws before the type lookup runs.
        ParameterCountException.check(value, 1, 1);
        Type type = typeRetriever.getType(value[0].longValue());
        // All the checks below run on this reduced type, not on the type returned by the lookup.
        Type scalarType = type.typeOf();
        QName typeQName = scalarType.getQName();
        if (!scalarType.isSystemType()) {
            return Value.TRUE;
        }
        // Both conditions must hold. A system type with id 500 or less is rejected even if its
        // QName is in the allowed set.
        if (scalarType.getTypeId() > 500 && AllowedDesignerSystemCdts.containsDatatype(typeQName)) {
            return Value.TRUE;
        }
        return Value.FALSE;
    }
}
