/*
 * Renders a data pointer as the result of its value() call, with null giving an empty string.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastDataPointer extends Cast {
		
	@Override
	public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
		if (value == null) return (T)"";
		DataPointer pointer = (DataPointer)value;
		// The result of value() is returned as is, with no mask or locale formatting.
		return (T)pointer.value();
	}

}
