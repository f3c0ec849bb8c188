package com.torneno.core;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.ReadOnlyValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.op.TypeCast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Methods designed to use the appian value object get, set, and cast methods.
 * No need to instantiate the appian value types just use get, set and cast
 * methods to interface with them.
 */
public final class API {

    private API() {}

    /**
     * Cast the value to the desired type if supported
     *
     * @return the value in the desired typeId
     */
    public static PortableTypedValue cast(Long toTypeId, PortableTypedValue value, Session session)
            throws InvalidTypeException {
        // A null input returns null itself, not a typed null of the target type.
        if (value == null) {
            return null;
        }
        Long fromTypeId = value.getInstanceType();
        Object instanceValue = value.getValue();
        // Translate to Appian values ...
        instanceValue = javaToCore(fromTypeId, instanceValue);
        // Cast ...
        instanceValue = TypeCast.cast(Type.getType(toTypeId), Type.getType(fromTypeId), instanceValue, session);
        // Translate back to Java ...
        instanceValue = coreToJava(toTypeId, instanceValue);

        // The result carries toTypeId, not the source type.
        return EvaluationEnvironment.getThunk().newTypedValue(toTypeId, instanceValue);
    }

    public static Object javaToCore(Long typeId, Object value) throws InvalidTypeException {
        return Type.getType(typeId).fromTypedValueStorage(value);
    }

    /**
     * Convenience method to translate to core object value
     */
    public static Object typedValueToCore(PortableTypedValue typedValue) throws InvalidTypeException {
        // typedValue must be non-null. Unlike the other converters here, this one has no null
        // check.
        return javaToCore(typedValue.getInstanceType(), typedValue.getValue());
    }

    public static <T> Value<T> typedValueToValue(PortableTypedValue typedValue) throws InvalidTypeException {
        return typedValue != null ? Value.fromTypedValue(typedValue) : null;
    }

    /**
     * A null array gives null. Null elements become null entries, and the result has the same
     * length as the input.
     */
    public static Value[] typedValueToValue(PortableTypedValue[] typedValue) throws InvalidTypeException {
        if (typedValue == null) {
            return null;
        }
        int length = typedValue.length;
        Value[] result = new Value[length];
        for (int i = 0; i < length; i++) {
            result[i] = typedValueToValue(typedValue[i]);
        }
        return result;
    }

    /**
     * A null core value maps to null without looking up the type.
     */
    public static Object coreToJava(Long typeId, Object value) throws InvalidTypeException {
        return value != null ? Type.getType(typeId).toTypedValueStorage(value) : null;
    }

    public static PortableTypedValue valueToTypedValue(ReadOnlyValue value) throws InvalidTypeException {
        return value != null ? value.toTypedValue() : null;
    }

    public static PortableTypedValue[] valueToTypedValue(Value[] value) throws InvalidTypeException {
        if (value == null) {
            return null;
        }
        int length = value.length;
        // The array comes from the environment thunk. Null elements stay null in the result.
        PortableTypedValue[] result = EvaluationEnvironment.getThunk().newTypedValueArray(length);
        for (int i = 0; i < length; i++) {
            result[i] = valueToTypedValue(value[i]);
        }
        return result;
    }

    /**
     * Convenience method to translate to the given type
     */
    public static PortableTypedValue coreToTypedValue(Long typeId, Object value) throws InvalidTypeException {
        // The value's own type is not converted. The value must already be in the core form of
        // typeId. A null value yields a typed value of typeId that holds null.
        return EvaluationEnvironment.getThunk().newTypedValue(typeId, coreToJava(typeId, value));
    }
}
