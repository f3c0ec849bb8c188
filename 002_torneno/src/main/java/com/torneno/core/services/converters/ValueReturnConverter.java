/*
 * Rebuilds a Value-typed result from the two-element pair that ValueParameterConverter produces:
 * element 0 is the raw value and element 1 the Integer type id. Type.valueOf converts the raw
 * value; if it throws, the Type caches are cleared and the lookup and conversion are tried once
 * more. A null type id yields null, and input that is not a two-element array raises
 * ReturnException.
 */
package com.torneno.core.services.converters;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.kougar.mapper.returns.AbstractReturnConverter;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

import org.apache.log4j.Logger;

public class ValueReturnConverter extends AbstractReturnConverter {

	private static final Logger LOG = Logger.getLogger(ValueReturnConverter.class);

	@Override
	public Class getConversionClass() {
		return Value.class;
	}

	public Object convert(Class targetClass, Object input, ConversionMap conversionMap) throws ReturnException {
		if (input == null) {
			return null;
		}

		// Expecting a 2-element array of value and type id
		boolean isArray = input.getClass().isArray();
		if (isArray && Array.getLength(input) == 2) {
			Object instanceType = Array.get(input, 1);

			if (instanceType == null) {
				return null;
			}

			// Array.get boxes an int[] element, so int[] and Object[] pairs both give an Integer
			// here.
			Integer typeId = (Integer) instanceType;
			Type type = Type.getType(typeId);

			Object value = Array.get(input, 0);

			try {
				// The failure may come from a stale cached Type, so the retry fetches the Type
				// again after the caches are cleared.
				return type.valueOf(value);
			} catch (Exception e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Could not convert return Value of type " + type + ", will reset cache for type and try again", e);
				}
				// reset caches and try again
				Type.clearTypeCaches();
				try {
					Type typeRefreshed = Type.getType(typeId);
					// Only an InvalidTypeException from the retry is wrapped; any other exception
					// from the second attempt propagates unchanged.
					return typeRefreshed.valueOf(value);
				} catch (InvalidTypeException e1) {
					throw new ReturnException(targetClass, input, (ReturnConversionMap) conversionMap, e1);
				}
			}
		} else {
			throw new ReturnException(targetClass, input, (ReturnConversionMap) conversionMap);
		}
	}

}
