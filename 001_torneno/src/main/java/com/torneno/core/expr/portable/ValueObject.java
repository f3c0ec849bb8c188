package com.torneno.core.expr.portable;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.portable.common.Session;

/**
 * <p>
 * Allow binding generated types and java types that have reference accessors.
 * </p>
 */

public interface ValueObject {
    /**
     * Returns a Value for the given object.
     */
    Value valueFromObject(Session s, Object object);

    /**
     * Converts {@code value} to an instance of the given {@code clazz}.
     *
     * @throws ValueObjectRuntimeException
     *             If the conversion fails.
     */
    <T> T cast(Session s, Class<T> clazz, Value value) throws ValueObjectRuntimeException;

    /**
     * Converts a {@link FieldAddressable} to an instance of the given {@code clazz}.
     */
    <T> T castFieldAddressable(Session s, Class<T> clazz, FieldAddressable fa);
}
