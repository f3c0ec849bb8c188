/*
 * Converts any value to text for rich text with its toString, giving an empty string for null and
 * the fixed text "invalid" when toString throws.
 */
package com.torneno.core.type.rich_text;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastDefault extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        if (value == null) return (T) "";
        try {
            return (T) value.toString();
        } catch (Exception ex) {
            return (T) "invalid";
        }
    }
}
