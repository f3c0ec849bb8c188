/*
 * Converts values between the Java-facing TypedValue form and the core's internal form, keyed by
 * numeric type ids. javaToCore and coreToJava handle a fixed set of ids inline: integer-like ids
 * are narrowed to int on input, with Integer.MIN_VALUE as the null marker, and widened back to
 * Long on output; double ids map NaN to null on output; BigRational ids accept strings; many other
 * ids pass through unchanged. Every other case falls back to a converter taken from the static
 * conversion maps or from TypeConverterResolver. cast chains javaToCore, TypeCast.cast and
 * coreToJava. The typedValueToValue and valueToTypedValue pair applies the same conversions to
 * Value objects, keeps the Dynamic and DelayedWrite wrappers, and is exposed as Guava Functions
 * through toCore and fromCore.
 */
package com.torneno.core;

import com.torneno.core.data.BigRational;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.Referable;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.converter.CoreParameterConversionMap;
import com.torneno.core.data.converter.CoreReturnConversionMap;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.TypeCast;
import com.torneno.kougar.mapper.parameters.TypeParameterConversion;
import com.torneno.kougar.mapper.returns.TypeReturnConversion;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.TypeConverterResolver;
import com.torneno.suiteapi.expression.Writer;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.base.Function;

public class API {

    /**
     * These static maps are shared by every call, and each conversion consults them before
     * TypeConverterResolver.
     */
    private static CoreParameterConversionMap coreParameterConversionMap = new CoreParameterConversionMap();
    private static CoreReturnConversionMap coreReturnConversionMap = new CoreReturnConversionMap();

    /**
     * This is the core's null marker for integer-like types; coreToJava compares against it with
     * equals, so any Integer holding Integer.MIN_VALUE matches.
     */
    private static final Integer NULL_INT = new Integer(Integer.MIN_VALUE);

    private final static int CHARSTRING = 68;

    public API() {
    }

    public static TypedValue cast(Long toTypeId, TypedValue value, Session session) throws InvalidTypeException {
        // A null TypedValue gives null without reaching TypeCast.
        if(value == null) {
            return null;
        }
        Long fromTypeId = value.getInstanceType();
        Object instanceValue = value.getValue();
        // The order matters: the value is converted to core form under its source type, cast
        // between core types, and then converted back to Java form under the target type.
        instanceValue = javaToCore(fromTypeId, instanceValue);
        instanceValue = TypeCast.cast(Type.getType(toTypeId), Type.getType(fromTypeId), instanceValue, session);
        instanceValue = coreToJava(toTypeId, instanceValue);
        return new TypedValue(toTypeId, instanceValue);
    }

    /**
     * Converts Java object on input side to core format
     */
    public static Object javaToCore(Long typeId, Object value) throws InvalidTypeException {
        // Null values and Referable values are returned unchanged whatever the type id.
        if (value == null) {
            return null;
        } else if (value instanceof Referable) {
            return value;
        } else {
            // With a null type id the switch is skipped and the converter lookup below decides.
            if (typeId!=null) {
                switch (typeId.intValue()) {
                case 1:
                case 5:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 31:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 52:
                case 60:
                case 61:
                case 62:
                case 63:
                case 86:
                case 200:
                case 201:
                    long lvalue = ((Number)value).longValue();
                    // The lower bound is strict, so values outside int range and Integer.MIN_VALUE
                    // itself all become the null marker. For example, 3000000000L gives
                    // Integer.MIN_VALUE, while 42L gives 42.
                    return (lvalue > Integer.MIN_VALUE && lvalue <= Integer.MAX_VALUE) ? (int)lvalue : Integer.MIN_VALUE;
                case 2:
                case 29:
                    return value;

                case 3:
                case 4:
                case 6:
                case 32:
                case 33:
                case 34:
                case 51:
                case 53:
                case 68:
                case 212:
                    return value;

                case 88:
                case 89:
                    return value;

                case 54:
                    // Only an actual DateWithTimezone passes here; any other object breaks out to
                    // the converter lookup.
                    if(value instanceof DateWithTimezone) return value;
                    break;
                case 55:
                    if(value instanceof TimestampWithTimezone) return value;
                    break;

                case 154:
                    if(value instanceof DateWithTimezone[]) return value;
                    break;
                case 155:
                    if(value instanceof TimestampWithTimezone[]) return value;
                    break;
                case 198: {
                    // A BigRational is kept as is and a String is parsed; any other type yields
                    // null here and falls through to the converter lookup.
                    BigRational bigrational = bigRational(value);
                    if (bigrational!=null) return bigrational;
                    break;
                }
                case 199: {
                    BigRational[] bigRationalList = listOfBigRational(value);
                    if (bigRationalList!=null) return bigRationalList;
                    break;
                }
                case 204:
                    if(value instanceof Type)
                        return value;
                    break;
                case 205:
                    if(value instanceof Type[])
                        return value;
                    // A value that is not already a Type[] is treated as an Object[], and each
                    // element is cast into a new Type[] of the same length.
                    Object[] source = (Object[])value;
                    int length = source.length;
                    Type[] target = new Type[length];
                    for(int i = 0; i < length; i++)
                        target[i] = (Type)source[i];
                    return target;
                }
            }
            // The core parameter map is checked first and TypeConverterResolver second. An
            // InvalidTypeException is rethrown as is, while any other exception is wrapped in one.
            try {
                TypeParameterConversion typeParameterConversion = coreParameterConversionMap.getParameterTypeConverter(typeId);
                if (null == typeParameterConversion) {
                    typeParameterConversion = TypeConverterResolver.getTypeConverter(typeId);
                }

                return typeParameterConversion.convertParameter(coreParameterConversionMap, typeId, value);
            } catch(InvalidTypeException e) {
                throw e;  // no wrapping!
            } catch(Exception e) {
                throw new InvalidTypeException(e);
            }
        }
    }

    private static BigRational[] listOfBigRational(Object value) {
        // Returns null for unsupported input so that callers fall through to the converter lookup;
        // each String element is parsed separately with BigRational.valueOf.
        if (value instanceof BigRational[]) return (BigRational[])value;
        else if (value instanceof String[]) {
            String source[] = (String[])value;
            int length = source.length;
            BigRational target[] = new BigRational[length];
            for (int i=0; i<length; i++) target[i] = BigRational.valueOf(source[i]);
            return target;
        }
        else return null;
    }

    private static BigRational bigRational(Object value) {
        if (value instanceof BigRational) return (BigRational)value;
        else if (value instanceof String) return BigRational.valueOf((String)value);
        else return null;
    }

    public static Object typedValueToCore(TypedValue typedValue) throws InvalidTypeException {
        // The TypedValue's own instance type selects the conversion.
        return javaToCore(typedValue.getInstanceType(), typedValue.getValue());
    }

    /**
     * Converts TypedValue object to the equivalent core value object.
     */
    public static <T> Value<T> typedValueToValue(TypedValue typedValue) throws InvalidTypeException {
        if (typedValue == null) {
            return null;
        } else if (typedValue instanceof DynamicTypedValue) {
            // A dynamic value is unwrapped directly, with no type conversion.
            return ((DynamicTypedValue)typedValue).getDynamicValue();
        } else {
            Long typeId = typedValue.getInstanceType();
            // The converted object is wrapped through the valueOf method of the Type resolved from
            // the same id.
            Value<T> value =
                Type.getType(typeId).valueOf(javaToCore(typedValue.getInstanceType(), typedValue.getValue()));
            // The delayed writer is carried over, so the resulting Value keeps its deferred write
            // together with the converted value.
            if (typedValue instanceof DelayedWriteTypedValue) {
                Writer delayedExecutionUnit = ((DelayedWriteTypedValue)typedValue).getWriter();
                return new DelayedWriteValue(delayedExecutionUnit, value);
            }
            return value;
        }
    }

    /**
     * Version of typedValueToValue that handles arrays.
     *
     * @see API#typedValueToValue(TypedValue)
     */
    public static Value[] typedValueToValue(TypedValue[] typedValue) throws InvalidTypeException {
        // A null array gives null; each element goes through the single-value version, so null
        // elements stay null.
        if (typedValue == null) return null;
        int length = typedValue.length;
        Value[] result = new Value[length];
        for (int i = 0; i < length; i++) result[i] = typedValueToValue(typedValue[i]);
        return result;
    }

    /**
     * Converts core object on output side to its Java form.
     */
    public static Object coreToJava(Long typeId, Object value) throws InvalidTypeException {
        // Null and Referable values pass through exactly as they do in javaToCore.
        if (value == null) return null;
        else if (value instanceof Referable) return value;
        else if (typeId!=null) {
            // The inline ids here differ from javaToCore: 86, 212, 54, 55, 204 and 205 are not
            // listed, so output for those ids goes through the converter lookup.
            switch (typeId.intValue()) {
                case 1:
                case 5:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 31:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 52:
                case 60:
                case 61:
                case 62:
                case 63:
                case 200:
                case 201:
                    // Example: Integer 42 becomes Long 42, and the marker Integer.MIN_VALUE
                    // becomes null.
                    return value.equals(NULL_INT) ? null : new Long (((Integer)value).longValue());

                case 2:
                case 29:
                    // NaN is the core's null for doubles, so it is returned to Java as null.
                    return ((Double)value).isNaN() ? null : value;

                case 3:
                case 4:
                case 6:
                case 32:
                case 33:
                case 34:
                case 51:
                case 53:
                case 68:
                    return value;

                case 88:
                case 89:
                    return value;

                case 154:
                    if(value instanceof DateWithTimezone[]) return value;
                    break;
                case 155:
                    if(value instanceof TimestampWithTimezone[]) return value;
                    break;
                case 198: {
                    BigRational bigrational = bigRational(value);
                    if (bigrational!=null) return bigrational;
                    break;
                }
                case 199: {
                    BigRational[] bigRationalList = listOfBigRational(value);
                    if (bigRationalList!=null) return bigRationalList;
                    break;
                }
            }
        }
        try {
            // The core return map is checked first and TypeConverterResolver second, mirroring the
            // input side.
            TypeReturnConversion typeReturnConversion = coreReturnConversionMap.getReturnTypeConverter(typeId);
            if (null == typeReturnConversion) {
                //Use type converter resolver
                typeReturnConversion = TypeConverterResolver.getTypeConverter(typeId);
            }

            value = typeReturnConversion.convertReturn(coreReturnConversionMap, typeId, value);
            return value;
        } catch(InvalidTypeException e) {
            throw e;  // no wrapping!
        } catch(Exception e) {
            throw new InvalidTypeException(e);
        }
    }

    /**
     * Convert Value object to the equivalent
     * TypedValue object (where the value embedded as an Object).
     */
    public static TypedValue valueToTypedValue(Value value) throws InvalidTypeException {
        if (value == null) {
            return null;
        } else if (value instanceof DynamicValue) {
            // A DynamicValue is wrapped without converting its contents.
            return new DynamicTypedValue((DynamicValue)value);
        } else {
            // The value's own type id decides how its content is converted.
            TypedValue tv = coreToTypedValue(value.getType().getTypeId(), value.getValue());
            if (value instanceof DelayedWriteValue) {
                Writer delayedExecutionUnit = ((DelayedWriteValue)value).getWriter();
                return new DelayedWriteTypedValue(delayedExecutionUnit, tv);
            }
            return tv;
        }
    }

    /**
     * Version of valueToTypedValue that handles arrays.
     *
     * @see API#valueToTypedValue(Value)
     */
    public static TypedValue[] valueToTypedValue(Value[] value) throws InvalidTypeException {
        if (value == null) return null;
        int length = value.length;
        TypedValue[] result = new TypedValue[length];
        for (int i = 0; i < length; i++) result[i] = valueToTypedValue(value[i]);
        return result;
    }

    public static TypedValue coreToTypedValue(Long typeId, Object value) throws InvalidTypeException {
        // The type id is paired with the Java form of the content.
        return new TypedValue(typeId, coreToJava(typeId, value));
    }

    /**
     * A single shared, stateless instance. Because apply declares no checked exceptions, any
     * InvalidTypeException from the conversion propagates unchecked.
     */
    private static final Function<TypedValue, Value<?>> toCore = new Function<TypedValue, Value<?>>() {
        @Override public Value<?> apply(final TypedValue input) {
            if (input == null) {
                return null;
            }
            return typedValueToValue(input);
        }
    };

    /**
     * Converts from the {@link TypedValue} API to the relevant {@link Value}.
     */
    public static Function<TypedValue, Value<?>> toCore() {
        return toCore;
    }

    /**
     * The reverse of toCore: null maps to null, and everything else goes through
     * valueToTypedValue.
     */
    private static final Function<Value<?>, TypedValue> fromCore = new Function<Value<?>, TypedValue>() {
        @Override public TypedValue apply(final Value<?> input) {
            if (input == null) {
                return null;
            }
            return valueToTypedValue(input);
        }
    };

    /**
     * Converts from {@link Value} to {@link TypedValue} API.
     */
    public static Function<Value<?>, TypedValue> fromCore() {
        return fromCore;
    }
}
