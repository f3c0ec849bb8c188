/*
 * Renders a dictionary-like value as text. With no mask on the target type, it lists every key and
 * value as [key:value,key:value], printing each value as a variant. With a mask, it hands the work
 * to CastFieldAddressableMask, which substitutes the quoted field names in the mask.
 */
package com.torneno.core.type.string;

import com.torneno.core.Data;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.List;

public class CastFieldAddressable extends Cast {
    
    public static final String OPEN      = "[";
    public static final String CLOSE     = "]";
    public static final String SEPARATOR = ",";
    public static final String RELATION  = ":";
    
    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
        if (value == null) return (T) "";

        // Unlike most casts here, a failing datatype lookup is not caught and propagates as
        // InvalidTypeException.
        String mask = to.getDatatype().getMask();
        if (mask == null || mask.length() == 0) {
            FieldAddressable dictionary = (FieldAddressable) value;
            List<String> keys = dictionary.keys();
            StringBuilder sb = new StringBuilder();
            sb.append(OPEN);
            for (int i = 0, n = keys.size(); i < n; ++i) {
                if (i != 0) sb.append(SEPARATOR);
                sb.append(keys.get(i));
                sb.append(RELATION);
                // Values are fetched by position, so getAtIndex(i) must line up with
                // keys().get(i). A missing entry is printed through Data.toString as a null
                // variant, so two keys a and b give "[a:<a text>,b:<b text>]".
                Value entry = (Value) dictionary.getAtIndex(i);
                sb.append(Data.toString(Type.VARIANT, entry == null ? null : new Variant(entry), session));
            }
            sb.append(CLOSE);
            return (T) sb.toString();
        }
        // A non-empty mask delegates to the mask formatter.
        return (T) CastFieldAddressableMask.mask(from, (FieldAddressable) value, from.typeOf(), session, mask);
    }

}
