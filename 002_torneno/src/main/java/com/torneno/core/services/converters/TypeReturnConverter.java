/*
 * Turns a raw returned value back into a Type. Numbers and strings are resolved through
 * Type.getType, a Type passes through unchanged, and null stays null. Any other input, or an
 * InvalidTypeException from the lookup, becomes a ReturnException carrying the target class, the
 * value and the conversion map.
 */
package com.torneno.core.services.converters;

import com.torneno.core.expr.portable.Type;
import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.kougar.mapper.returns.AbstractReturnConverter;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class TypeReturnConverter extends AbstractReturnConverter {

	@Override
	public Class getConversionClass() {
		return Type.class;
	}

	public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ReturnException {
		if (value == null) {
			return null;
		} else if (value instanceof Number) {
			try {
				return Type.getType(((Number) value));
			} catch (InvalidTypeException e) {
				throw new ReturnException(targetClass, value, (ReturnConversionMap) conversionMap);
			}
		} else if (value instanceof String) {
			try {
				return Type.getType((String) value);
			} catch (InvalidTypeException e) {
				throw new ReturnException(targetClass, value, (ReturnConversionMap) conversionMap);
			}
		} else if (value instanceof Type) {
			// Already converted, so the same instance is returned.
			return value;
		} else {
			throw new ReturnException(targetClass, value, (ReturnConversionMap) conversionMap);
		}
	}

}
