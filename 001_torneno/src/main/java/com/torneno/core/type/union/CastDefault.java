package com.torneno.core.type.union;

import com.torneno.core.Data;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PropertyDescriptorValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastDefault extends Cast {
    @Override
    public <T> T cast(Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
        boolean isVariant = to.getBase().isVariantOrListOfVariant();

        // Null passes straight through only for non-variant targets; variant targets go on to the
        // union checks.
        if (value == null && !isVariant) {
            return null;
        }

        final PropertyDescriptorValue types = to.getDatatype().getTypeProperty("types");

        if (types == null) {
            throw new TypeCastException(to, from, "Cannot cast to union type without 'types' type property defined.");
        }
        // The 'types' property must hold a Number[] of type ids.
        final Number[] unionTypeIds = (Number[]) types.getValue().getValue();
        
        // no union type IDs defined: nothing to cast to
        if (unionTypeIds == null) {
        	return null;
        }

        //check if type already matches one of the union type IDs
        for (final Number typeId : unionTypeIds) {
            if (from.getTypeId().equals(typeId.longValue())) {
                return (T) new Variant(Type.getType(from.getTypeId()).valueOf(value));
            }
        }
        
        //a null value that matched no union type yields null
        if (from.isNull(value)) {
            return null;
        }
        
        //iterate over union type IDs, return first that casts successfully
        for (final Number typeId : unionTypeIds) {
            try {
                final Type toType = Type.getType(typeId);
                final Object result = Data.cast(toType, from, value, session);
                return (T) new Variant(toType.valueOf(result));
            } catch (Exception e) {
                // try the next union type
            }
        }

        throw new TypeCastException(to, from, "CastInvalid");
    }
}
