/*
 * Turns a numeric user id into the user name UserId gives for it; null stays null and non-numbers
 * pass through unchanged.
 */
package com.torneno.core.type.userid;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.UserId;

public class CastNumber extends Cast {
    @Override
    public <T> T cast(Type<T> to, final Type from, final Object value, final Session session) {
        if (value == null) {
            return null;
        }

        if (value instanceof Number) {
            // intValue truncates fractions, so 42.9 looks up id 42.
            return (T) UserId.getUserName(((Number) value).intValue());
        }

        return (T) value;
    }
}
