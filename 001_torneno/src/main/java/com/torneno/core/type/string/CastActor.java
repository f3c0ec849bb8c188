/*
 * Renders an actor as the string form of its UUID.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.Actor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

/**
 * Casts an {@link Actor} to a {@link String}.
 */
public final class CastActor extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        final Actor actor = (Actor) value;
        // A null actor maps to the string type's own nullOf value, not the literal empty string
        // that the other casts here return.
        return actor == null ? (T) Type.STRING.nullOf() : (T) String.valueOf(actor.getUuid());
    }
}
