package com.torneno.core.expr.portable;

import com.torneno.common.AList;
import com.torneno.core.CoreConfiguration;
import com.torneno.core.Data;
import com.torneno.core.HasType;
import com.torneno.core.data.BigRational;
import com.torneno.core.data.Complex;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Fraction;
import com.torneno.core.data.Nullable;
import com.torneno.core.data.Range;
import com.torneno.core.data.Record;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex.Token;
import com.torneno.core.expr.Projection;
import com.torneno.core.expr.fn.convert.Externalize;
import com.torneno.core.expr.fn.datetime.DatetimeAddition;
import com.torneno.core.expr.reaction.SaveTarget;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.op.Select;
import com.torneno.core.op.Update;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.process.calendar.WorkingCalendar;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.util.DatatypeUtils;
import com.torneno.util.AppianPropertyDescriptor;
import com.torneno.util.DateTimeUtils;
import com.torneno.util.PropertyDescriptorStore;
import com.torneno.util.TimeZoneUtils;
import com.torneno.core.expr.portable.common.Tolerance;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/*
 * Class that holds type information, along with a value.
 */
public class Value<T> extends Number implements HasType, Nullable, Comparable<Value>, DeepCloneable, Serializable {
    static final long serialVersionUID = 1;

    private static final CoreConfiguration config = (CoreConfiguration) ConfigurationFactory.getConfiguration(CoreConfiguration.class);

    public static final int MAX_DEREFERENCE_COUNT = config.getMaxDereferenceCount();

    public static final Value<Integer> TRUE = Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE);
    public static final Value<Integer> FALSE = Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE);

    private Type<T> type;
    private T value;

    private final static int NULL_HASH_CODE = 0;
    public static final int TO_EXPRESSION_SIMPLIFY_CDT = 0x01;
    public static final int TO_EXPRESSION_SIMPLIFY_DICTIONARY = 0x02;
    public static final int TO_EXPRESSION_READABLE_VARIANT = 0x04;
    public static final int TO_EXPRESSION_PRETTIFY = 0x08;

    protected Value(Type<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    private Value(Value<T> copy) {
        this(copy.getType(), copy.getValue());
    }

    /*
     * Builds a Value from a tuple holding the storage value at index 0 and the type id at index 1.
     */
    @SuppressWarnings({ "unchecked", "PMD.ReturnEmptyArrayRatherThanNull", "PMD.AvoidReassigningParameters",
            "PMD.EmptyCatchBlock" })
    protected Value(Object tuple) throws InvalidTypeException {
        if (tuple == null) {
            this.type = null;
            this.value = null;
        } else {
            Object t = Array.get(tuple, 1); // throws if the array is too short

            if (t != null) {
                this.type = (Type<T>) Type.getType(((Number) t).intValue());
                this.value = (T) Array.get(tuple, 0);
            }
        }
    }

    @Override
    public Value clone() {
        try {
            Value clone = (Value) super.clone();

            clone.value = Value.cloneOf(clone.value);
            clone.type = type.clone();

            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    protected T getStorageValue() {
        return value;
    }

    protected void setStorageValue(T value) {
        this.value = value;
    }

    public Type<T> getType() {
        return type;
    }

    public Integer getIntegerType() {
        Type<T> type = this.getType();
        return type != null ? type.getTypeId().intValue() : null;
    }

    public Long getLongType() {
        Type<T> type = this.getType();
        return type != null ? type.getTypeId() : null;
    }

    public T getValue() {
        return value;
    }

    public void setValue(Value<T> value) {
        Type<T> type = getType();

        if (!type.isLValueContextReferenceType()) {
            throw new UnsupportedOperationException("Not a context reference. Found: " + type);
        } // else

        ContextReference ctxRef = (ContextReference) getValue();
        ctxRef.setValue(value);
    }

    public boolean isNull() {
        Type<T> type = getType();

        if (type == null) {
            return true;
        } // else

        T value = getValue();
        return value == null || type.isNull(value);
    }

    /**
     * Logical null check including Value objects.
     *
     * @param value Value object, can be null.
     * @return whether the value is null
     */
    public static boolean isNull(Value value) {
        return value == null || value.isNull();
    }

    /**
     * Check whether the value contains an empty list.
     *
     * @param value
     * @return whether the value contains an empty list
     */
    @SuppressWarnings("rawtypes")
    public static boolean isEmptyList(Value value) {
        while (Type.LIST_OF_VARIANT.equals(value.getType())) {
            Value[] list = (Value[]) value.getValue();
            if (list.length == 0) {
                return true;
            }
            value = condenseList(list, null);
        }
        return false;
    }

    @Override
    public String toString() {
        return toString(DefaultSession.getDefaultSession());
    }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    public String toString(Session session) {
        T value = this.getValue();
        boolean error = false;
        String result = "";

        try {
            if (value == null) {
                result = "";
            }

            result = Type.STRING.castStorage(this, session);
        } catch (InvalidTypeException e) {
            error = true;
            try {
                result = "String has invalid type (" + this.type.getTypeName() + ")";
            } catch (Exception typeNameException) {
                result = "String has invalid type (" + (type == null ? "null" : "unknown") + ")";
            }
        } catch (Exception e) {
            error = true;
            result = e.getLocalizedMessage();
        }

        // Hide the error text when configured to do so.
        if (error && Data.constants.getToStringExpressionHidesError()) {
            result = "";
        }

        return result;
    }

    /*
     * When the other argument to this method is null, this method is not symmetric: Value.equals(null) may differ from
     * null.equals(Value). Don't use equals to implement isNull.
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EQ_CHECK_FOR_OPERAND_NOT_COMPATIBLE_WITH_THIS", justification = "The explicit empty-string comparison is needed to replicate K's behavior.")
    public boolean equals(Object o) {
        Type<T> type = getType();
        T value = getValue();

        try {
            if (o == null) {
                if (Type.STRING.equals(type) || Type.CHARSTRING.equals(type)) {
                    return "".equals(value);
                }

                if (value instanceof Double) {
                    Double v = (Double) value;
                    if (v.isNaN()) {
                        return true;
                    }
                }
                if (value instanceof Integer) {
                    Integer v = (Integer) value;
                    if (Integer.MIN_VALUE == v.intValue()) {
                        return true;
                    }
                }
                return false;
            }

            // if o is not a Value, types cannot be the same.
            if (!(o instanceof Value)) {
                return false;
            }

            Value other = (Value) o;
            return Value.eq(value, type, other.value, other.getType());

        } catch (Exception e) {
            return false;
        }
    }

    public static boolean eq(Object lhsStorageValue, Type lhsType, Object rhsStorageValue, Type rhsType) {
        if (!Objects.equal(lhsType, rhsType)) {
            if (Type.CHARSTRING.equals(lhsType)) {
                if (!Type.STRING.equals(rhsType)) {
                    return false;
                }
            } else if (Type.CHARSTRING.equals(rhsType)) {
                if (!Type.STRING.equals(lhsType)) {
                    return false;
                }
            } else if (Type.LIST_OF_CHARSTRING.equals(lhsType)) {
                if (!Type.LIST_OF_STRING.equals(rhsType)) {
                    return false;
                }
            } else if (Type.LIST_OF_CHARSTRING.equals(rhsType)) {
                if (!Type.LIST_OF_STRING.equals(lhsType)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        // At this point, we know that the two types are equivalent, or we'll
        // just use the lhsType.
        if (lhsType.isListType()) {
            // A null list equals a list that its type considers null.

            if (lhsStorageValue == null && rhsStorageValue == null) {
                return true;
            }
            if (lhsStorageValue == null) {
                return rhsType.isNull(rhsStorageValue);
            }
            if (rhsStorageValue == null) {
                return lhsType.isNull(lhsStorageValue);
            }

            Type lhsTypeOf = lhsType.typeOf();
            Type rhsTypeOf = rhsType.typeOf();

            // Object arrays are compared element by element.

            if (lhsStorageValue instanceof Object[] && rhsStorageValue instanceof Object[]) {
                Object[] lhsArray = (Object[]) lhsStorageValue;
                Object[] rhsArray = (Object[]) rhsStorageValue;

                final int lhsLength = lhsArray.length;
                if (lhsLength != rhsArray.length) {
                    return false;
                } // else
                for (int i = 0; i < lhsLength; i++) {
                    if (!Value.eq(lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf)) {
                        return false;
                    } // else
                }
                return true;
            }

            {
                // Other arrays are compared through reflection.
                int lhsLength = Array.getLength(lhsStorageValue);
                if (lhsLength != Array.getLength(rhsStorageValue)) {
                    return false;
                }

                for (int i = 0; i < lhsLength; i++) {
                    if (!Value.eq(Array.get(lhsStorageValue, i), lhsTypeOf, Array.get(rhsStorageValue, i), rhsTypeOf)) {
                        return false;
                    }
                }

                return true;
            }
        }

        if (Objects.equal(lhsStorageValue, rhsStorageValue)) {
            return true;
        }

        // Null equals Blank.
        if ("".equals(lhsStorageValue)) {
            if (rhsStorageValue == null) {
                return true;
            }
        } else {
            if ("".equals(rhsStorageValue)) {
                if (lhsStorageValue == null) {
                    return true;
                }
            }
        }

        // NaN and Integer.MIN_VALUE only match null.
        if (lhsStorageValue instanceof Double) {
            if (((Double) lhsStorageValue).isNaN()) {
                return rhsStorageValue == null;
            }
        }
        if (rhsStorageValue instanceof Double) {
            if (((Double) rhsStorageValue).isNaN()) {
                return lhsStorageValue == null;
            }
        }

        if (lhsStorageValue instanceof Integer) {
            if (((Integer) lhsStorageValue).intValue() == Integer.MIN_VALUE) {
                return rhsStorageValue == null;
            }
        }
        if (rhsStorageValue instanceof Integer) {
            if (((Integer) rhsStorageValue).intValue() == Integer.MIN_VALUE) {
                return lhsStorageValue == null;
            }
        }

        if (Type.TIME.equals(lhsType)) {
            return Tolerance.timeEquals(((Integer) lhsStorageValue), ((Integer) rhsStorageValue));
        }
        // compares as Timestamps, not as Doubles
        else if (Type.TIMESTAMP.equals(lhsType)) {
            return Tolerance.timestampEquals(((Double) lhsStorageValue), ((Double) rhsStorageValue));
        } else if (Type.TIMESTAMP_WITH_TZ.equals(lhsType)) {
            TimestampWithTimezone lhsLeft = (TimestampWithTimezone) lhsStorageValue;
            TimestampWithTimezone rhsRight = (TimestampWithTimezone) rhsStorageValue;
            double lhsd = lhsLeft != null ? lhsLeft.getTimestamp() : Double.NaN;
            double rhsd = rhsRight != null ? rhsRight.getTimestamp() : Double.NaN;
            return Tolerance.timestampEquals(lhsd, rhsd);
        } else if (lhsStorageValue instanceof Double && rhsStorageValue instanceof Double) {
            return Tolerance.doubleEquals((Double) lhsStorageValue, (Double) rhsStorageValue);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return hc(getType(), getValue());
    }

    @SuppressWarnings({ "PMD.AvoidCatchingNPE", "PMD.AvoidCatchingGenericException" })
    public static int hc(Type type, Object value) {
        int typeHashCode = 0;
        int valueHashCode = 0;

        try {
            if (type == null) {
                return NULL_HASH_CODE; // all nulls hash the same
            }

            if (value == null) {
                return NULL_HASH_CODE;
            }

            typeHashCode = type.getTypeId().hashCode();

            if (Type.CHARSTRING.equals(type) || Type.STRING.equals(type)) {
                // Chars and Strings hash the same.
                typeHashCode = 3;

                if ("".equals(value)) { // this is consistent with equals with Strings "" and null
                    return NULL_HASH_CODE;
                }
            }

            if (type.isNull(value)) {
                return NULL_HASH_CODE;
            }

            if (type.isListType()) {
                if (value instanceof Object[]) {
                    valueHashCode += ((Object[]) value).length;
                } else {
                    valueHashCode += Array.getLength(value);
                }
            } else if (value instanceof Double) {
                // Doubles are compared with a tolerance, so they all hash the same
                valueHashCode = 0x64626C30;
            } else {
                valueHashCode = value.hashCode();
            }
        } catch (Exception e) {
            // hash with what has been computed so far
        }

        return (typeHashCode ^ (21 * valueHashCode));
    }

    public double doubleValue() {
        try {
            return Type.DOUBLE.castStorage(this, DefaultSession.getDefaultSession()).doubleValue();
        } catch (InvalidTypeException e) {
            throw new ClassCastException(e.toString());
        }
    }

    public float floatValue() {
        try {
            return Type.DOUBLE.castStorage(this, DefaultSession.getDefaultSession()).floatValue();
        } catch (InvalidTypeException e) {
            throw new ClassCastException(e.toString());
        }
    }

    public int intValue() {
        try {
            Integer ivalue = Type.INTEGER.castStorage(this, DefaultSession.getDefaultSession());
            return (ivalue != null) ? ivalue.intValue() : Integer.MIN_VALUE;
        } catch (InvalidTypeException e) {
            throw new ClassCastException(e.toString());
        }
    }

    public long longValue() {
        try {
            Integer ivalue = Type.INTEGER.castStorage(this, DefaultSession.getDefaultSession());
            return (ivalue != null) ? ivalue.longValue() : (long) Integer.MIN_VALUE;
        } catch (InvalidTypeException e) {
            throw new ClassCastException(e.toString());
        }
    }

    public boolean booleanValue() {
        int ivalue = 0;

        try {
            Integer boolValue = Type.BOOLEAN.castStorage(this, DefaultSession.getDefaultSession());
            if (boolValue == null) {
                return false;
            }
            ivalue = boolValue.intValue();
            if (ivalue == Integer.MIN_VALUE) {
                return false;
            }
        } catch (InvalidTypeException | TypeCastException e) {
            return false;
        }

        return ivalue != 0;
    }

    private Date dateValue(Integer date) {
        return Cast.toJavaDate(date);
    }

    private Date dateValue(Double ts) {
        return DateTimeUtils.toJavaTimestamp(ts);
    }

    @SuppressWarnings("unchecked")
    public <O> Value<O> select(Session session, Value... indices) throws InvalidTypeException {
        return Select.select(this, indices, null, session);
    }

    @SuppressWarnings("unchecked")
    public <O> Value<O> update(Session session, Value assignValue, Value[] indices) throws InvalidTypeException {
        if (indices == null) {
            return assignValue;
        }

        return Update.update(this, indices, assignValue, session);
    }

    /**
     * Returns the dereferenced version of this value
     *
     * @return the dereferenced version of this value
     */
    public Value dereference() {
        return dereference(this, true);
    }

    /**
     * Returns the dereferenced version of this value that does not honor null casting
     *
     * @return the dereferenced version of this value that does not honor null casting
     */
    public Value dereferenceNoNullCast() {
        return dereference(this, false);
    }

    @SuppressWarnings({ "PMD.AssignmentInOperand", "unchecked" })
    private static Value dereference(Value value, boolean honorNullCasting) {
        Value returnValue = value;
        int count = 0;
        ContextReference previousReference = null;
        while (returnValue != null && Type.CONTEXT_REFERENCE.equals(returnValue.getType())) {
            ContextReference contextReference = (ContextReference) returnValue.getValue();

            if (contextReference == previousReference) {
                throw new AppianRuntimeException(ErrorCode.CANNOT_DEREFERENCE_SELF_REFERENCE);
            }

            if (contextReference instanceof SaveTarget) {
                return returnValue; // do not ever dereference SaveTarget with this Type.
            }

            returnValue = honorNullCasting ? contextReference.dereference() : contextReference.dereferenceNoNullCast();
            previousReference = contextReference;

            ++count; // keep the count of the references we have followed
            if (count >= MAX_DEREFERENCE_COUNT) {
                throw new AppianRuntimeException(ErrorCode.CANNOT_DEREFERENCE_TOO_MANY_LEVELS,
                        String.valueOf(MAX_DEREFERENCE_COUNT));
            }
        }

        return returnValue;
    }

    @SuppressWarnings({ "unchecked", "PMD.AccessorMethodGeneration" })
    @Deprecated
    public static Value valueOf(Object storageObject) {
        return valueOf(DefaultSession.getDefaultSession(), storageObject);
    }

    /*
     * @return a correctly typed value of the storage object argument. If the argument is an array, the type of Object must be
     * convertible to Value.
     */
    @SuppressWarnings({ "unchecked", "PMD.AccessorMethodGeneration", "PMD.NPathComplexity", "PMD.AvoidInstanceofChecksInCatchClause" })
    public static Value valueOf(Session session, Object storageObject) {
        if (storageObject == null) {
            return Type.NULL.valueOf(null);
        }

        if (storageObject instanceof Value) {
            return (Value<?>) storageObject;
        }

        if (storageObject instanceof String) {
            return Type.STRING.valueOf((String) storageObject);
        }

        if (storageObject instanceof Number) {
            if (storageObject instanceof Double) {
                return Type.DOUBLE.valueOf((Double) storageObject);
            }

            if (storageObject instanceof Integer) {
                return Type.INTEGER.valueOf((Integer) storageObject);
            }

            if (storageObject instanceof Complex) {
                return Type.COMPLEX.valueOf((Complex) storageObject);
            }

            if (storageObject instanceof Fraction) {
                return Type.FRACTION.valueOf((Fraction) storageObject);
            }

            if (storageObject instanceof DateWithTimezone) {
                return Type.DATE_WITH_TZ.valueOf((DateWithTimezone) storageObject);
            }

            if (storageObject instanceof TimestampWithTimezone) {
                return Type.TIMESTAMP_WITH_TZ.valueOf((TimestampWithTimezone) storageObject);
            }

            // just turn other Java Number objects into Doubles
            return Type.DOUBLE.valueOf(((Number) storageObject).doubleValue());
        }

        if (storageObject instanceof Date) {
            if (storageObject instanceof java.sql.Date) {
                java.sql.Date date = (java.sql.Date) storageObject;
                int value = toKDate(date.getTime());
                return Type.DATE.valueOf(value);
            }

            if (storageObject instanceof Time) {
                Time time = (Time) storageObject;
                int value = toKTime(time);
                return Type.TIME.valueOf(value);
            }

            // assume it is a java.util.Date.
            Date ts = (Date) storageObject;
            double value = toKTimestamp(ts.getTime());
            return Type.TIMESTAMP.valueOf(value);
        }

        if (storageObject instanceof Variant) {
            return Type.VARIANT.valueOf((Variant) storageObject);
        }

        if (storageObject instanceof Record) {
            Record record = (Record) storageObject;
            return record.getType().valueOf(storageObject);
        }

        if (storageObject instanceof Dictionary) {
            return Type.DICTIONARY.valueOf((Dictionary) storageObject);
        }

        if (storageObject instanceof Range) {
            return Type.RANGE.valueOf((Range) storageObject);
        }

        if (storageObject instanceof Map) {
            Map map = (Map) storageObject;
            Set<Map.Entry> entries = map.entrySet();
            int length = entries.size();
            List<String> keys = new ArrayList<String>(length);
            List<Variant> values = new ArrayList<Variant>(length);

            for (Map.Entry entry : entries) {
                Object keyObject = entry.getKey();

                keys.add(keyObject != null ? keyObject.toString() : null);
                values.add(new Variant(valueOf(entry.getValue())));
            }
            return Type.DICTIONARY.valueOf(new Dictionary(keys.toArray(new String[keys.size()]), values
                    .toArray(new Variant[values.size()])));
        }

        if (storageObject instanceof Collection) {
            Collection collection = (Collection) storageObject;
            Iterator iterator = collection.iterator();
            List<Value> values = new ArrayList<Value>();

            while (iterator.hasNext()) {
                Value v = valueOf(iterator.next());
                values.add(v);
            }

            return condenseList(values.toArray(new Value[values.size()]), session);
        }

        if (storageObject instanceof Object[]) {
            Object array[] = (Object[]) storageObject;
            final int length = array.length;

            List<Value> values = new ArrayList<Value>(length);

            for (int i = 0; i < length; i++) {
                values.add(Value.valueOf(array[i]));
            }

            return condenseList(values.toArray(new Value[values.size()]), session);
        }

        Class c = storageObject.getClass();
        if (c.isArray()) {
            final int length = Array.getLength(storageObject);
            List<Value> values = new ArrayList<Value>(length);

            for (int i = 0; i < length; i++) {
                values.add(Value.valueOf(Array.get(storageObject, i)));
            }

            return condenseList(values.toArray(new Value[values.size()]), session);
        }

        // Take a useful view of the value - as a dictionary.

        AppianPropertyDescriptor[] pd;
        try {
            pd = PropertyDescriptorStore.getPropertyDescriptors(c);
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("Cannot convert object of class " + c + " to Value.", e);
        }
        final int length = pd.length;
        if (length == 0) { // we have nothing of value
            throw new IllegalArgumentException("Cannot convert object of class " + c + " to Value.");
        }

        List<String> keys = new ArrayList<String>(length);
        List<Variant> values = new ArrayList<Variant>(length);

        for (int i = 0; i < length; i++) {
            try {
                {
                    AppianPropertyDescriptor property = pd[i];
                    keys.add(property.getName());
                    values.add(new Variant(Value.valueOf(property.getCachedReadMethod().invoke(storageObject, (Object[]) null))));
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // this is OK. Just ignore it.
            }
        }

        if (keys.size() == 0) {
            throw new IllegalArgumentException("Cannot convert object of class " + c + " to Value.");
        }

        return Type.DICTIONARY.valueOf(new Dictionary(keys.toArray(new String[keys.size()]), values
                .toArray(new Variant[values.size()])));
    }

    /*
     * Cast this value to the given class. Field addressable values are handed to Dictionary.cast.
     */
    @SuppressWarnings({ "unchecked", "PMD.EmptyCatchBlock" })
    public <T> T cast(Session session, Class<T> c) throws InstantiationException, IllegalAccessException, IntrospectionException {
        Value v = this;

        while (v.getValue() instanceof Variant) {
            v = (Variant) v.getValue();
        }

        if (isNull()) {
            if (c.isPrimitive()) {
                if (c == int.class) {
                    return (T) Integer.valueOf(Integer.MIN_VALUE);
                }
                if (c == double.class) {
                    return (T) Double.valueOf(Double.NaN);
                }
                if (c == boolean.class) {
                    return (T) Boolean.valueOf(false);
                }
                if (c == byte.class) {
                    return (T) Byte.valueOf(Byte.MIN_VALUE);
                }
                if (c == short.class) {
                    return (T) Short.valueOf(Short.MIN_VALUE);
                }
                if (c == long.class) {
                    return (T) Long.valueOf(Long.MIN_VALUE);
                }
            }

            return null;
        }
        Object value = v.getValue();

        if (value instanceof FieldAddressable) {
            return Dictionary.cast(session, c, (FieldAddressable) value);
        }

        if (c == String.class) {
            return (T) Type.STRING.castStorage(v, session);
        }
        if (c == Integer.class) {
            return (T) Type.INTEGER.castStorage(v, session);
        }
        if (c == Long.class) {
            Double d = Type.DOUBLE.castStorage(v, session);
            return (T) Long.valueOf(d.longValue());
        }
        if (c == Short.class) {
            Integer i = Type.INTEGER.castStorage(v, session);
            return (T) Short.valueOf(i.shortValue());
        }
        if (c == Byte.class) {
            Integer i = Type.INTEGER.castStorage(v, session);
            return (T) Byte.valueOf(i.byteValue());
        }
        if (c == Character.class) {
            String s = Type.STRING.castStorage(v, session);
            return s.length() == 0 ? (T) new Character('\u0000') : (T) new Character(s.charAt(0));
        }
        if (c == Range.class) {
            Range r = Type.RANGE.castStorage(v, session);
            return (T) r;
        }
        if (c == Complex.class) {
            Complex complex = Type.COMPLEX.castStorage(v, session);
            return (T) complex;
        }
        if (c == Fraction.class) {
            Fraction f = Type.FRACTION.castStorage(v, session);
            return (T) f;
        }
        if (type.isListType()) {
            if (c.isArray()) {
                Type typeOf = type.typeOf();

                final int length = Array.getLength(v.getValue());

                // now cast the array
                Class componentType = c.getComponentType();
                Object target = Array.newInstance(componentType, length);

                for (int i = 0; i < length; i++) {
                    Object element = typeOf.valueOf(Array.get(v.getValue(), i)).cast(session, componentType);

                    Array.set(target, i, element);
                }

                return (T) target;
            } else if (c.isAssignableFrom(List.class)) {
                List object = (c == List.class) ? new ArrayList() : (List) c.newInstance();
                Type typeOf = type.typeOf();

                final int length = Array.getLength(v.getValue());

                // now fill the list; a List has no component class, so elements keep their storage values
                for (int i = 0; i < length; i++) {
                    Object element = typeOf.valueOf(Array.get(v.getValue(), i)).getValue();
                    object.add(element);
                }

                return (T) object;
            }
        }
        throw new IllegalArgumentException("Cannot Value of type " + v.getType() + " to object of class " + c);
    }

    /*
     * Return a copy of a storage value. Arrays are copied shallowly, cloneable values are cloned and anything else is returned
     * as it is.
     */
    public static Object cloneOf(Object o) {
        if (o == null) {
            return null;
        }

        if (o.getClass().isArray()) { // handle primitive arrays by hand
            if (!o.getClass().getComponentType().isPrimitive()) {
                return ((Object[]) o).clone();
            }
            if (o instanceof byte[]) {
                return ((byte[]) o).clone();
            }
            if (o instanceof short[]) {
                return ((short[]) o).clone();
            }
            if (o instanceof int[]) {
                return ((int[]) o).clone();
            }
            if (o instanceof long[]) {
                return ((long[]) o).clone();
            }
            if (o instanceof boolean[]) {
                return ((boolean[]) o).clone();
            }
            if (o instanceof float[]) {
                return ((float[]) o).clone();
            }
            if (o instanceof double[]) {
                return ((double[]) o).clone();
            }
        }

        if (o instanceof LocaleString) {
            return ((LocaleString) o).clone();
        }

        if (o instanceof DeepCloneable) {
            return ((DeepCloneable) o).clone();
        }

        if (o instanceof Variant) {
            return ((Variant) o).clone();
        }

        if (o instanceof Dictionary) {
            return ((Dictionary) o).clone();
        }

        // Keep record class after we clone too
        if (o instanceof Record) {
            return ((Record) o).clone();
        }

        return o;
    }

    /*
     * Return the K day that corresponds to the java time.
     */
    private static final int toKDate(long msSince1970) {
        return (int) Math.floor(toKTimestamp(msSince1970));
    }

    /*
     * Return the K double that corresponds to the java time.
     */
    static final double toKTimestamp(long javaTimestamp) {
        return javaTimestamp / 8.64E07 - 23741;
    }

    /*
     * Return the K int that corresponds to the java time.
     */
    static final int toKTime(Time o) {
        return toKTime(o.getTime());
    }

    /*
     * Return the K int that corresponds to the java time.
     */
    static final int toKTime(long msSince1970) {
        return DateTimeUtils.normalizeTime(msSince1970);
    }

    /**
     * Compares this object with the specified object for order. Returns a negative integer, zero, or a positive integer as this
     * object is less than, equal to, or greater than the specified object.
     *
     * @param o the object to be compared.
     * @return the result of the comparison
     * @throws ClassCastException if the specified object's type prevents it from being compared to this Object.
     */
    @SuppressWarnings({ "rawtypes", "unchecked", "PMD.SimplifyBooleanReturns" })
    @Override
    public int compareTo(Value o) {
        if (equals(o)) {
            return 0;
        }

        if (!(o instanceof Value)) {
            return -1;
        }

        Type otype = o.getType();
        Type<T> type = getType();

        if ((otype == null) || (type == null)) { // neither can be null if they are equal.
            if (otype == type) {
                return 0;
            }

            if (type == null) {
                return -1;
            }

            return 1;
        }

        /*
         * At this point, neither type is null.
         */

        Long otypeid = otype.getTypeId();
        Long typeid = type.getTypeId();

        if (otypeid.equals(typeid)) {
            Object value = getValue();
            Object ovalue = o.getValue();

            // allow for nulls in the case of comparing two Strings
            if (value == ovalue) {
                return 0;
            } else {
                boolean vs = value instanceof String;
                boolean os = ovalue instanceof String;

                if (vs && os) {
                    return ((String) value).compareTo((String) ovalue);
                }
                if (vs && ovalue == null) {
                    return ((String) value).compareTo("");
                }
                if (os && value == null) {
                    return -((String) ovalue).compareTo("");
                }
                if (getValue() instanceof Comparable) {
                    return (ovalue == null) ? 1 : ((Comparable) value).compareTo(ovalue);
                } else if (o.getValue() instanceof Comparable) {
                    return (value == null) ? -1 : -((Comparable) ovalue).compareTo(value);
                }
            }
            return arbitraryCompareTo(value, ovalue);
        }

        // otherwise, the two values do not compare
        return handleMismatchedTypes(typeid, otypeid);
    }

    private int arbitraryCompareTo(Object a, Object b) {
        int comparisonResult = 0;

        // We need a comparison that is consistent (so that sorts work properly when the elements have no natural order). So we'll
        // use the class name. Matching class names can sort through an identity hash.
        if (a != null && b != null) {
            comparisonResult = a.getClass().getName().compareTo(b.getClass().getName());
        }

        if (comparisonResult == 0) {
            comparisonResult = (System.identityHashCode(a) <= System.identityHashCode(b)) ? -1 : 1;
        }

        return comparisonResult;
    }

    @SuppressWarnings({ "rawtypes", "unchecked",
            "checkstyle:InnerAssignment", "PMD.SimplifyBooleanReturns" })
    public int compareToIgnoreCase(Value o) {
        if (equals(o)) {
            return 0;
        }

        if (!(o instanceof Value)) {
            return -1;
        }

        Type otype = o.getType();
        Type<T> type = getType();

        if ((otype == null) || (type == null)) { // neither can be null if they are equal.
            if (otype == type) {
                return 0;
            }

            if (type == null) {
                return -1;
            }

            return 1;
        }

        /*
         * At this point, neither type is null.
         */

        Long otypeid = otype.getTypeId();
        Long typeid = type.getTypeId();

        if (otypeid.equals(typeid)) {
            Object value = getValue();
            Object ovalue = o.getValue();

            // allow for nulls in the case of comparing two Strings
            if (value == ovalue) {
                return 0;
            } else {
                boolean vs = value instanceof String;
                boolean os = ovalue instanceof String;

                if (vs && os) {
                    return ((String) value).compareToIgnoreCase((String) ovalue);
                }
                if (vs && ovalue == null) {
                    return ((String) value).compareTo("");
                }
                if (os && value == null) {
                    return -((String) ovalue).compareTo("");
                }
                if (value instanceof Comparable) {
                    return (ovalue == null) ? 1 : ((Comparable) value).compareTo(ovalue);
                } else if (ovalue instanceof Comparable) {
                    return (value == null) ? -1 : -((Comparable) ovalue).compareTo(value);
                }
            }
            return arbitraryCompareTo(value, ovalue);
        }

        // otherwise, the two values do not compare
        return handleMismatchedTypes(typeid, otypeid);
    }

    /**
     * @param typeid
     * @param otypeid
     * @return a negative number if typeid is less than otypeid, positive if otypeid is less than typeid, otherwise 0
     */
    protected int handleMismatchedTypes(long typeid, long otypeid) {
        if (typeid < otypeid) {
            return -1;
        }

        if (typeid > otypeid) {
            return 1;
        }

        return 0;
    }

    public Assignment assign(Id variable) {
        return new Assignment(this, variable);
    }

    public Assignment assign(Id variable, Token operator) {
        return new Assignment(this, variable, operator);
    }

    public Assignment assign(Id variable, Token operator, Value... indices) {
        return new Assignment(this, variable, operator, indices);
    }

    public String getKeyword() {
        return null;
    }

    /*
     * Class for holding assignment information. Used when we want to associate an assignment value with a variable ID.
     */
    public static class Assignment extends Value {
        private static final long serialVersionUID = -6202857550396331470L;
        private Id id;
        private Token operator;
        private Value[] indices;

        Assignment(Value value, Id id) {
            this(value, id, Token.ASSIGN, null);
        }

        Assignment(Value value, Id id, Token operator) {
            this(value, id, operator, null);
        }

        Assignment(Value value, Id id, Token operator, Value[] indices) {
            super(value);

            this.id = id;
            if (id != null) {
                this.operator = operator;
                if (operator != null) {
                    if (!operator.isAssignment()) {
                        throw new IllegalArgumentException("Operator must be assignment operator");
                    }
                    this.indices = indices;
                }
            }
        }

        public Id getId() {
            return id;
        }

        public Token getOperator() {
            return operator;
        }

        public Value[] getIndices() {
            return indices;
        }

        @Override
        public String getKeyword() {
            if (operator != null && !operator.isAssignment()) {
                throw new IllegalArgumentException("Operator must be assignment operator, found [" + operator + "]");
            } else if (indices != null && indices.length > 0) {
                throw new IllegalArgumentException("Cannot specify indices for parameter keyword");
            }

            return id.getOriginalKey();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            if (id != null) {
                sb.append(id);
                if (indices != null) {
                    final int length = indices.length;
                    for (int i = 0; i < length; i++) {
                        sb.append('[');
                        sb.append(indices[i]);
                        sb.append(']');
                    }
                }
                if (operator != null) {
                    sb.append(operator.getText());
                }
            }

            sb.append(super.toString());

            return sb.toString();
        }
    }

    @SuppressWarnings({ "rawtypes", "PMD.AssignmentInOperand" })
    public static Value condenseList(Value[] body, Session session) {
        return condenseOrFlattenList(body, session, false);
    }

    public static Value flattenList(Value[] body, Session session) {
        return condenseOrFlattenList(body, session, true);
    }

    /*
     * This method condenses simple lists of values of the same type. If called with flattenOnly, it will only attempt to flatten
     * lists (the result may not be fully condensed).
     */
    @SuppressWarnings({ "PMD.AssignmentInOperand", "PMD.EmptyCatchBlock", "PMD.NPathComplexity",
            "PMD.AvoidCatchingNPE", "checkstyle:CyclomaticComplexity", "checkstyle:NestedForDepth" })
    private static Value condenseOrFlattenList(Value[] inputBody, Session session, boolean flattenOnly) {
        Value[] body = inputBody;
        int length = body.length;

        if (length == 0) {
            return Type.LIST_OF_VARIANT.valueOf(new Variant[0]);
        }

        // We can only condense lists when all of the values are of the
        // same type.

        Set<Type> utype = new HashSet<>();
        Type rep = null; // representative type
        for (Value check : body) {
            Type type = check == null ? Type.NULL : check.getType();
            if (!type.equals(Type.NULL)) {
                rep = type;
            }
            utype.add(type);
        }

        if ((utype.size() > 1) && (rep != null)) { // body contains NULL and other types
            Value NULL = rep.valueOf(rep.nullOf());
            boolean replaced = false;

            for (int i = 0; i < length; i++) {
                Type type = (body[i] == null) ? Type.NULL : body[i].getType();
                if (type.equals(Type.NULL)) {
                    if (!replaced) {
                        Value[] tmp = new Value[body.length];
                        System.arraycopy(body, 0, tmp, 0, body.length);
                        body = tmp;
                    }
                    body[i] = NULL;
                    replaced = true;
                }
            }

            if (replaced) {
                utype.remove(Type.NULL);
            }
        }

        if (utype.size() == 1) {
            // this is the common case - all entries of the body are the same
            // type.

            Type componentType = null;
            for (Type type : utype) {
                componentType = type;
            }
            if (componentType != null) {
                boolean isList = false;

                try {
                    isList = componentType.isListType();
                    Type listType = componentType;

                    if (isList) {
                        if (length == 1) {
                            return body[0];
                        } // else
                        componentType = componentType.typeOf();

                        // join the elements of all sublists
                        AList list = new AList();
                        for (Value sublist : body) {
                            Object array = sublist.getValue();
                            if (array != null) {
                                int sublength = Array.getLength(array);
                                for (int i = 0; i < sublength; i++) {
                                    list.add(Array.get(array, i));
                                }
                            } else {
                                list.add(null);
                            }
                        }

                        int size = list.size();
                        Object[] target = (Object[]) componentType.newArray(size);
                        Object[] result = (Object[]) list.toArray(target);

                        return listType.valueOf(result);
                    }
                } catch (InvalidTypeException e) {
                    // This just means that the component type
                    // has no array type. (usually DEFERRED)
                }

                Type listType = null;
                try {
                    listType = componentType.listOf();
                    if (listType == null) {
                        throw new NullPointerException(
                                "Invalid type(s) in condensed list.  Cannot take list of " + componentType + ".");
                    }
                } catch (InvalidTypeException e) {
                    listType = Type.DEFERRED;
                }

                if (Type.DEFERRED.equals(listType)) {
                    Variant[] result = new Variant[length];
                    for (int i = 0; i < length; i++) {
                        if (body[i].getValue() instanceof Variant) {
                            result[i] = (Variant) body[i].getValue();
                        } else {
                            result[i] = new Variant(body[i]);
                        }
                    }
                    return Type.LIST_OF_VARIANT.valueOf(result);
                } else { // build a typed list from the scalar values
                    Object result = componentType.newArray(length);

                    for (int i = 0; i < length; i++) {
                        Array.set(result, i, body[i].getValue());
                    }
                    return listType.valueOf(result);
                }
            }
        }

        // If the values are not all of the same type, we may still be able to
        // condense the list when all elements or all list element types share
        // a single type.
        Type ctype = null; // type will be non-null if a suitable common type
                           // is found
        Set<Type> utypeof = new HashSet<>(); // collects the unique type of the elements
        Set<Type> alltypeof = new HashSet<>(); // collects the unique type of the list type

        Type utypeofElement = null;
        Type alltypeofElement = null;

        // when we condense or unnest, we don't want to add any empty Variant sublists to the result list.
        boolean eliminatedEmptyVariant = false;

        if (!flattenOnly) {
            for (Value check : body) {
                Type checkType = check.getType();
                Type checkTypeOf = checkType.typeOf();

                if (Type.DICTIONARY.equals(checkType)) {
                    checkTypeOf = Type.DICTIONARY;
                }
                alltypeofElement = checkTypeOf;
                if (checkType.isListType()) {
                    if (Type.VARIANT.equals(checkTypeOf)) {
                        Object listOfVariant = check.getValue();

                        if (listOfVariant != null && Array.getLength(listOfVariant) == 0) {
                            eliminatedEmptyVariant = true;
                            continue;
                        }
                    }
                    utypeofElement = checkTypeOf;
                    utypeof.add(checkTypeOf);
                } else {
                    utypeofElement = checkType;
                    utypeof.add(utypeofElement);
                }
                alltypeof.add(alltypeofElement);
            }
        }
        // If the data contained only empty Variant arrays, fall back to
        // Variant as the element type.
        if (eliminatedEmptyVariant && utypeof.size() == 0) {
            utypeofElement = Type.VARIANT;
            utypeof.add(Type.VARIANT);
            alltypeof.add(Type.LIST_OF_VARIANT);
        }

        if (utypeof.size() == 1) // if there is only one type, use it
        {
            ctype = utypeofElement;
        } else {
            // Check whether or not all of the list types make up a single type
            // of list
            if (alltypeof.size() == 1) {
                ctype = alltypeofElement;
            }
        }

        // Convert the unique types to their scalar types.
        Set<Type> scalarUTypes = new HashSet<>();
        for (Type type : utype) {
            scalarUTypes.add(type.isListType() ? type.typeOf() : type);
        }

        Type ct = flattenOnly ? Type.flattenType(scalarUTypes) : Type.condenseType(scalarUTypes);

        // If we have a common type, join the values into a list of that type.
        try {
            if ((ctype != null) && (Type.VARIANT.equals(ct) || ct.equals(ctype))) {
                Type type = ctype.listOf();
                AList list = new AList();

                for (Value sublist : body) {
                    Object array = sublist.getValue();
                    // a top-level null is kept as a null entry
                    if (array == null) {
                        list.add(null);
                    } else {
                        if (array.getClass().isArray()) {
                            int sublength = Array.getLength(array);

                            for (int i = 0; i < sublength; i++) {
                                list.add(Array.get(array, i));
                            }
                        } else {
                            list.add(array);
                        }
                    }
                }

                return type.valueOf(list.toArray(ctype.newArray(list.size())));
            }
        } catch (RuntimeException re) {
            // fall through to the general case
        }

        // at this point we don't have a common type, or we won't take one, so
        // fall back to Variants

        ctype = Type.VARIANT;

        if (Type.VARIANT.equals(ct) && !flattenOnly) {
            // none of the values is a list, so see if we can be more specific
            // by finding a numeric value type.
            if (areNumericValues(body)) {
                boolean number = true;
                boolean integer = false;
                boolean doublefp = false;
                boolean hasarray = false;

                for (int i = 0; i < length; i++) {
                    Object v = body[i].getValue();

                    if (v instanceof Integer) {
                        integer = true;
                    } else if (v instanceof Integer[]) {
                        integer = true;
                        hasarray = true;
                    } else if (v instanceof Double) {
                        doublefp = true;
                    } else if (v instanceof Double[]) {
                        doublefp = true;
                        hasarray = true;
                    } else {
                        number = false;
                    }
                }
                if (number) {
                    if (doublefp) {
                        ctype = Type.DOUBLE;
                    } else if (integer) {
                        ctype = Type.INTEGER;
                    }
                }
                if (hasarray) {
                    try {
                        Type type = ctype.listOf();
                        AList list = new AList();

                        for (Value sublist : body) {
                            Type sublistType = sublist.getType();
                            Object array = sublist.getValue();

                            // a top-level null is kept as a null entry
                            if (array == null) {
                                list.add(null);
                            } else {
                                if (array.getClass().isArray()) {
                                    int sublength = Array.getLength(array);

                                    Type sublistTypeof = sublistType.typeOf();

                                    for (int i = 0; i < sublength; i++) {
                                        Object item = Array.get(array, i);
                                        Value itemValue = sublistTypeof.valueOf(item);

                                        // cast throws InvalidTypeException
                                        // if unsuccessful
                                        list.add(((Value) ctype.cast(itemValue, session)).getValue());
                                    }
                                } else {
                                    Value itemValue = sublistType.valueOf(array);

                                    // cast throws InvalidTypeException if
                                    // unsuccessful
                                    list.add(((Value) ctype.cast(itemValue, session)).getValue());
                                }
                            }
                        }

                        Object result = list.toArray(ctype.newArray(list.size()));
                        return type.valueOf(result);
                    } catch (InvalidTypeException e) { // cast to common type failed
                        return Type.LIST_OF_VARIANT.valueOf(new Variant[0]);
                    }
                }
            }
        } else {
            ctype = ct;
        }

        // Cast all values to the common list type and join them.

        try {
            Type type = (ctype).listOf();

            Type[] from = new Type[length];
            Object[] value = new Object[length];

            for (int i = 0; i < length; i++) {
                from[i] = body[i].getType();
                value[i] = body[i].getValue();
            }

            Object[] all_lists = (Object[]) Data.cast(type, from, value, session);

            AList list = new AList();
            for (Object array : all_lists) {
                // a top-level null is kept as a null entry
                if (array == null) {
                    list.add(null);
                } else {
                    if (array.getClass().isArray()) {
                        int sublength = Array.getLength(array);

                        for (int i = 0; i < sublength; i++) {
                            list.add(Array.get(array, i));
                        }
                    } else {
                        list.add(array);
                    }
                }
            }

            Object result[] = list.toArray(ctype.newArray(list.size()));
            return type.valueOf(result);
        } catch (InvalidTypeException e) { // cast to common type failed
            return Type.LIST_OF_VARIANT.valueOf(new Variant[0]);
        }
    }

    private static boolean areNumericValues(Value[] body) {
        for (Value value : body) {
            if (value != null) {
                Type type = value.getType();

                if (type.isListType()) {
                    return false;
                }
            }
        }
        return true;
    }

    public enum CalendarPosition {
        EXACT, MIDNIGHT, ONE_MINUTE_BEFORE_MIDNIGHT
    };

    public Calendar calendarDateOf(WorkingCalendar calendar, CalendarPosition calendarPosition) {
        String timeZoneId = calendar.getTimeZoneId();

        if (timeZoneId == null || "".equals(timeZoneId)) {
            timeZoneId = "GMT";
        }

        TimeZone timeZone = TimeZoneUtils.getTimeZoneOrGMT(timeZoneId);

        return calendarDateOf(calendar, timeZone, calendarPosition);
    }

    public Calendar calendarDateOf(WorkingCalendar calendar, TimeZone timeZone, CalendarPosition calendarPosition) {
        if (isNull()) {
            return null;
        }

        Date date;

        if (Type.DATE.equals(getType())) {
            date = Cast.toJavaDate((Integer) getValue());
        } else if (Type.TIMESTAMP.equals(getType())) {
            date = Cast.toJavaTimestamp((Double) getValue());
        } else if (Type.DATE_WITH_TZ.equals(getType())) {
            DateWithTimezone value = (DateWithTimezone) getValue();
            date = Cast.toJavaTimestamp(Double.valueOf(value.doubleValue()));
        } else if (Type.TIMESTAMP_WITH_TZ.equals(getType())) {
            TimestampWithTimezone value = (TimestampWithTimezone) getValue();
            date = Cast.toJavaTimestamp(Double.valueOf(value.doubleValue()));
        } else {
            date = Cast.toJavaTimestamp((Double) getValue());
        }

        Calendar cal = DatetimeAddition.addCalendar(date, timeZone);

        switch (calendarPosition) {
            case MIDNIGHT:
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                break;
            case ONE_MINUTE_BEFORE_MIDNIGHT:
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                break;
            case EXACT:
            default:
                break;
        }

        return cal;
    }

    /**
     * Converts this Value to its external form: CharStrings become Strings, zoned dates and timestamps lose their time zone,
     * user ids become user names and other types are cast to their external type. The result is normalized.
     */
    public Value external(Session session) {
        Type<T> type = this.getType();
        T value = this.getValue();

        // Null externalizes as the empty string.
        if (Type.NULL.equals(type)) {
            return Type.STRING.valueOf("");
        }

        if (Type.CHARSTRING.equals(type)) {
            return new Value(Type.STRING, value);
        }

        if (Type.LIST_OF_CHARSTRING.equals(type)) {
            return new Value(Type.LIST_OF_STRING, value);
        }

        if (Type.TIMESTAMP_WITH_TZ.equals(type)) {
            try {
                return Type.TIMESTAMP.cast(this, session);
            } catch (InvalidTypeException e) { // intended
            }
        }

        if (Type.DATE_WITH_TZ.equals(type)) {
            try {
                return Type.DATE.cast(this, session);
            } catch (InvalidTypeException e) { // intended
            }
        }

        if (Type.USERID.equals(type)) {
            try {
                return Type.USERNAME.cast(this, session);
            } catch (InvalidTypeException e) { // intended
            }
        }

        if (Type.LIST_OF_USERID.equals(type)) {
            try {
                return Type.LIST_OF_USERNAME.cast(this, session);
            } catch (InvalidTypeException e) { // intended
            }
        }

        Type externalType = type.getExternalType();

        if (!type.equals(externalType)) {
            Value v = externalType.cast(this, session);

            // normalization replaces native nulls in string values
            return v.normalize();
        }

        return this.normalize();
    }

    @SuppressWarnings("PMD.EmptyCatchBlock")
    public Value normalize() {
        Type type = this.getType();
        Object value = this.getValue();

        try {
            if (value != null) {
                if (type.isType(Type.LIST_OF_STRING) || type.isType(Type.LIST_OF_CHARSTRING) || type.isType(Type.LIST_OF_USERNAME)) {

                    String[] array = (String[]) value;

                    for (int i = 0; i < array.length; i++) {
                        if (array[i] == null) {
                            array[i] = "";
                        }
                    }
                }
            } else if (type.isType(Type.STRING) || type.isType(Type.CHARSTRING) || type.isType(Type.USERNAME)) {

                return type.valueOf("");
            }
        } catch (InvalidTypeException e) {
            // nothing further
        }

        // Other types are not normalized
        return this;
    }

    public static <T> Function<Value<T>, T> selectValueFunction() {
        return SelectValueFunction.INSTANCE;
    }

    private static class SelectValueFunction<T> implements Function<Value<T>, T> {
        public static SelectValueFunction INSTANCE = new SelectValueFunction();

        @SuppressWarnings("NullableProblems")
        public T apply(Value<T> input) {
            return input.getValue();
        }
    }

    /**
     * Creates an AppianScript expression that can be used to recreate this Value. The expression is conservative and prefers casts
     * when evaluation requirements are unclear (e.g. {}).
     */
    public String toExpression() {
        return toExpression(null);
    }

    public String toExpression(AppianScriptContext context) {
        return toExpression(0, context);
    }

    /**
     *
     * @param simplifyMask, an or of simplify masks.
     */
    @SuppressWarnings("checkstyle:MissingSwitchDefault")
    public String toExpression(int simplifyMask, AppianScriptContext context) {
        Type<T> type = this.getType();
        T value = this.getValue();
        boolean prettify = shouldPrettify(simplifyMask);

        if (type == null) {
            return "null";
        } else if (type.isListType()) {
            if (value == null) { // cast null to list
                return displayCastExpression(type, "null", prettify);
            }
            StringBuilder sb = new StringBuilder();
            int length = Array.getLength(value);

            if (length == 0) {
                return displayCastExpression(type, "{}", prettify);
            }
            sb.append('{');

            Type typeOf = type.typeOf();

            for (int i = 0; i < length; i++) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(typeOf.valueOf(Array.get(value, i)).toExpression(simplifyMask, context));
            }

            sb.append('}');

            return sb.toString();
        }

        if (Type.NULL.equals(type)) {
            return "null";
        }

        if (Type.INTEGER.equals(type)) {
            if ((value == null) || isNull()) {
                return "fn!tointeger(null)";
            }
            return String.valueOf(value);
        }

        if (Type.DOUBLE.equals(type)) {
            Double dvalue = (Double) value;

            if ((value == null) || isNull()) {
                return "fn!todecimal(null)";
            }
            if (dvalue.equals(Double.POSITIVE_INFINITY)) {
                return "fn!positiveinfinity()";
            }

            if (dvalue.equals(Double.NEGATIVE_INFINITY)) {
                return "fn!negativeinfinity()";
            }

            return String.valueOf(value);
        }
        if (Type.BIG_RATIONAL.equals(type)) {
            BigRational bvalue = (BigRational) value;
            if (bvalue == null) {
                // If we do not have a bigdecimal there is nothing to generate except a
                // null
                return "fn!cast('type!{http://www.appian.com/ae/types/2009}BigDecimal',null)";
            }
            return bvalue.toExpression();
        }
        if (Type.STRING.equals(type) || Type.CHARSTRING.equals(type)) {
            /*
             * Convert the string with the following rules
             *
             * 1. a contiguous substring of printable characters is made into a string constant. 2. any substring that does not
             * consist only of printable characters is converted to a concatenated set of fn!char(nn) 3. if there are multiple
             * disjoint substrings in the the string, then they are separated by &. This can produce a string like: "abcd" & fn!char(1)
             * & fn!char(2) & fn!char(3)
             */

            StringBuilder sb = new StringBuilder();
            String source = (String) value;
            int length = source.length();
            boolean inQuote = false;

            for (int i = 0; i < length; i++) {
                char ch = source.charAt(i);

                if ((ch < '\u007f') && (ch >= ' ')) {
                    if (!inQuote) {
                        if (sb.length() == 0) {
                            sb.append("\"");
                        } else {
                            sb.append(" & \"");
                        }
                        inQuote = true;
                    }
                    // produces a " to escape a "
                    if (ch == '"') {
                        sb.append("\"\"");
                    } else {
                        sb.append(ch);
                    }
                } else {
                    if (inQuote) {
                        sb.append("\" & fn!char(" + (int) ch + ")");
                        inQuote = false;
                    } else {
                        if (sb.length() > 0) {
                            sb.append("& ");
                        }
                        sb.append("fn!char(" + (int) ch + ")");
                    }
                }
            }
            if (sb.length() == 0) {
                return "\"\"";
            } else if (inQuote) {
                sb.append('"');
            }

            return sb.toString();
        }

        if (Type.BOOLEAN.equals(type)) {
            if (value == null || isNull()) {
                // this will let the evaluator cast a null to a Boolean.
                return "fn!toboolean(null)";
            }

            Number number = (Number) value;

            return (0 != number.intValue()) ? "true" : "false";
        }

        if (Type.DATE.equals(type)) {
            if (value == null || isNull()) {
                return displayCastExpression(Type.DATE, "null", prettify);
            }

            Calendar cal = getGmtCalendarFromDateValue((Integer) value);
            return dateToExpression(cal);
        }

        if (Type.DATE_WITH_TZ.equals(type)) {
            DateWithTimezone dateValue = (DateWithTimezone) value;
            if (value == null || dateValue.isNull()) {
                return "fn!todate(null)";
            }

            Calendar cal = getGmtCalendarFromDateValue(dateValue.intValue());

            return "fn!todate(" + dateToExpression(cal) + ")";
        }

        if (Type.TIME.equals(type)) {
            if ((value == null) || isNull()) {
                return "fn!totime(null)";
            }

            Calendar cal = getGmtCalendarFromMillis(((Integer) value).intValue());
            return "fn!time(" + (cal.get(Calendar.HOUR_OF_DAY)) + ", " + (cal.get(Calendar.MINUTE)) + ", " + cal
                    .get(Calendar.SECOND) + ", " + (cal.get(Calendar.MILLISECOND)) + ")";
        }

        if (Type.TIMESTAMP.equals(type)) {
            if ((value == null) || isNull()) {
                return displayCastExpression(Type.TIMESTAMP, "null", prettify);
            }

            Double val = (Double) value;
            long millis = Cast.toJavaTimestamp(val.doubleValue());
            Calendar date = getGmtCalendarFromMillis(millis);

            return timestampToExpression(date);
        }
        if (Type.TIMESTAMP_WITH_TZ.equals(type)) {
            TimestampWithTimezone tsValue = (TimestampWithTimezone) value;
            if ((value == null) || tsValue.isNull()) {
                return "fn!todatetime(null)";
            }

            long millis = Cast.toJavaTimestamp(tsValue.doubleValue());
            Calendar date = getGmtCalendarFromMillis(millis);

            return "fn!todatetime(" + timestampToExpression(date) + ")";
        }

        if (Type.USERNAME.equals(type)) {
            if (value == null || isNull()) {
                return "fn!touser(null)";
            }
            // Wrap the value in a string in order to escape the username inside
            // the function call
            Value<String> usrName = Type.STRING.valueOf((String) value);
            return "fn!touser(" + usrName.toExpression(simplifyMask, context) + ")";
        }

        if (Type.GROUP.equals(type)) {
            if (value == null || isNull()) {
                return "fn!togroup(null)";
            }
            return "fn!togroup(" + value + ")";
        }

        if (Type.USER_OR_GROUP.equals(type)) {
            if (value == null) {
                return "fn!topeople(null)";
            }

            Object display;
            Variant variantValue = (Variant) value;
            Type unwrappedType = variantValue.getType();
            Value unwrappedValue = unwrappedType.valueOf(variantValue.getValue());

            if (unwrappedValue.getValue() == unwrappedType.nullOf()) {
                // The displayed value can be the toExpression of the value when the
                // value is an empty user or group
                display = unwrappedValue.toExpression(simplifyMask, context);
            } else if (Type.USERNAME.equals(unwrappedType)) {
                // Usernames are written as escaped strings
                Value<String> usrName = Type.STRING.valueOf((String) unwrappedValue.getValue());
                display = usrName.toExpression(simplifyMask, context);
            } else {
                // Otherwise use the raw value
                display = unwrappedValue.getValue();
            }
            return "fn!topeople(" + display + ")";
        }

        if (Type.DOCUMENT.equals(type)) {
            if (value == null || isNull()) {
                return "fn!todocument(null)";
            }
            return "fn!todocument(" + value + ")";
        }
        if (Type.FOLDER.equals(type)) {
            if (value == null || isNull()) {
                return "fn!tofolder(null)";
            }
            return "fn!tofolder(" + value + ")";
        }
        if (Type.KNOWLEDGE_CENTER.equals(type)) {
            if (value == null || isNull()) {
                return "fn!toknowledgecenter(null)";
            }
            return "fn!toknowledgecenter(" + value + ")";
        }
        if (Type.COMMUNITY.equals(type)) {
            if (value == null || isNull()) {
                return "fn!tocommunity(null)";
            }
            return "fn!tocommunity(" + value + ")";
        }
        if (Type.DOCUMENT_OR_FOLDER.equals(type)) {
            if (value == null) {
                return displayCastExpression(Type.DOCUMENT_OR_FOLDER, "null", prettify);
            }

            // Need to unwrap the value to call toExpression and wrap in cast
            Variant variantValue = (Variant) value;
            Type unwrappedType = variantValue.getType();
            Value unwrappedValue = unwrappedType.valueOf(variantValue.getValue());

            return displayCastExpression(Type.DOCUMENT_OR_FOLDER, unwrappedValue.toExpression(simplifyMask, context),
                    prettify);
        }
        if (Type.TASK.equals(type)) {
            if (value == null || isNull()) {
                return displayCastExpression(Type.TASK, "null", prettify);
            }
            return displayCastExpression(Type.TASK, String.valueOf(value), prettify);
        }
        if (Type.ID_REFERENCE.equals(type)) {
            if (value == null) {
                return displayCastExpression(Type.ID_REFERENCE, "null", prettify);
            }

            if (value instanceof Projection) {
                return ((Projection) value).toString(context, true);
            } // else
            return value.toString();
        }
        if (Type.TYPE.equals(type)) {
            if (value == null) {
                return displayCastExpression(Type.TYPE, "null", prettify);
            }

            Type valueType = (Type) value;
            String name = getTypeNameAndNamespace(valueType);
            if (!name.equals("")) {
                return name;
            }
        }

        if (type.isDictionaryType() && shouldSimplifyDictionary(simplifyMask)) {
            String dictionaryExpression = dictionaryToExpression(simplifyMask, context);
            if (dictionaryExpression != null) {
                return dictionaryExpression;
            }
        }

        if (type.isRecordType() && shouldSimplifyRecord(simplifyMask)) {
            String recordExpression = recordToExpression(simplifyMask, context);
            if (recordExpression != null) {
                return recordExpression;
            }
        }

        if (Type.VARIANT.equals(type) && shouldDisplayReadableVariant(simplifyMask)) {
            Variant variantValue = (Variant) value;
            if (value == null || variantValue.isNull()) {
                return "null";
            }
            // else
            Type unwrappedType = variantValue.getType();
            Value unwrapped = unwrappedType.valueOf(variantValue.getValue());
            return unwrapped.toExpression(simplifyMask, context);
        }

        // This is the case where we can't create a textual expression
        String hexdata = Externalize.externalize((getValue() instanceof ContextReference) ? dereference() : this);
        return "fn!internalize(\"" + hexdata + "\")";
    }

    private static String displayCastExpression(Type type, String value, boolean prettify) {
        if (prettify) {
            return value;
        }
        return "fn!cast(" + getTypeNameAndNamespace(type) + ", " + value + ")";
    }

    private static String getTypeNameAndNamespace(Type type) {
        Datatype datatype = type.getDatatype();
        if (DatatypeUtils.isAnonymousType(datatype)) {
            return Long.toString(type.getTypeId());
        }

        String ns = datatype.getNamespace();
        ns = (ns == null || ns.equals("")) ? "" : "{" + ns + "}";
        String nwns = datatype.getNameWithinNamespace();
        nwns = (nwns == null) ? "" : nwns;
        String name = ns + nwns;
        return (name.equals("")) ? name : "'type!" + name + "'";
    }

    private static Calendar getGmtCalendarFromDateValue(Integer dateValue) {
        Date date = Cast.toJavaDate(dateValue);
        Calendar cal = getDefaultGmtCalendar();
        cal.setTime(date);
        return cal;

    }

    private static Calendar getGmtCalendarFromMillis(long millis) {
        Calendar cal = getDefaultGmtCalendar();
        cal.setTimeInMillis(millis);
        return cal;
    }

    private static Calendar getDefaultGmtCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZoneUtils.GMT);
        return cal;
    }

    private static String dateToExpression(Calendar date) {
        return "fn!date(" + (date.get(Calendar.YEAR)) + ", " + (date.get(Calendar.MONTH) + 1) + ", " + date
                .get(Calendar.DAY_OF_MONTH) + ")";
    }

    private static String timestampToExpression(Calendar date) {
        return "fn!datetime(" + date.get(Calendar.YEAR) + ", " + (date.get(Calendar.MONTH) + 1) + ", " + date
                .get(Calendar.DAY_OF_MONTH) + ", " + date.get(Calendar.HOUR_OF_DAY) + ", " + date.get(Calendar.MINUTE) + ", " + date
                .get(Calendar.SECOND) + ", " + date.get(Calendar.MILLISECOND) + ")";
    }

    private static boolean shouldSimplifyDictionary(int mask) {
        return (mask & TO_EXPRESSION_SIMPLIFY_DICTIONARY) != 0;
    }

    private static boolean shouldSimplifyRecord(int mask) {
        return (mask & TO_EXPRESSION_SIMPLIFY_CDT) != 0;
    }

    private static boolean shouldDisplayReadableVariant(int mask) {
        return (mask & TO_EXPRESSION_READABLE_VARIANT) != 0;
    }

    private static boolean shouldPrettify(int mask) {
        return (mask & TO_EXPRESSION_PRETTIFY) != 0;
    }

    @SuppressWarnings("unchecked")
    private String dictionaryToExpression(int mask, AppianScriptContext context) {
        T value = this.getValue();
        boolean hideCast = shouldPrettify(mask);

        if (value == null) {
            return displayCastExpression(Type.DICTIONARY, "null", hideCast);
        }

        Dictionary dictionary = (Dictionary) value;
        Object[] keys = dictionary.getKeys();
        int length = keys.length;

        if (length == 0) {
            return displayCastExpression(Type.DICTIONARY, "{}", hideCast);
        }

        StringBuilder stringBuilder = new StringBuilder("{");

        for (int i = 0; i < length; i++) {
            @SuppressWarnings("SuspiciousMethodCalls") String key = (keys[i] != null) ? key = keys[i].toString() : null;

            if (Strings.isNullOrEmpty(key) || !Id.isSimple(key)) {
                return null;
            }

            Value dictionaryValue = dictionary.getValueAtIndex(i);
            if (i > 0) {
                stringBuilder.append(", ");
            }

            stringBuilder.append(key);
            stringBuilder.append(':');
            stringBuilder.append(dictionaryValue.toExpression(mask, context));
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    @SuppressWarnings("unchecked")
    private String recordToExpression(int mask, AppianScriptContext context) {
        T value = this.getValue();
        String typeConstructor = getTypeNameAndNamespace(getType());
        if (typeConstructor.isEmpty()) {
            return null;
        }

        if (value == null) {
            return displayCastExpression(getType(), "null", shouldPrettify(mask));
        }

        StringBuilder stringBuilder = new StringBuilder(typeConstructor);
        stringBuilder.append('(');

        Record record = (Record) value;
        String[] keys = record.getFieldKeys();
        int length = keys.length;
        boolean includeComma = false;

        for (int i = 0; i < length; i++) {
            Value fieldValue = record.getValueAtIndex(i);

            if (fieldValue == null || fieldValue.isNull()) {
                continue;
            }

            if (includeComma) {
                stringBuilder.append(", ");
            }
            includeComma = true;

            stringBuilder.append(keys[i]);
            stringBuilder.append(':');
            stringBuilder.append(fieldValue.toExpression(mask, context));
        }
        stringBuilder.append(')');

        return stringBuilder.toString();
    }

    public int identity() {
        return super.hashCode();
    }

    /**
     * Given a Value, the app should call this method to get a runtime value of the value.
     *
     * @return Runtime Value<R>
     */
    public <R> Value<R> getRuntimeValue() {
        Value<R> returnVal = (Value<R>) this;

        while (Type.VARIANT.equals(returnVal.getType()) || (returnVal.getValue() instanceof Variant)) {
            if (returnVal.getValue() == null) { // This is a Nullable Variant, cannot dereference it.
                return Type.NULL.nullValue();
            }
            returnVal = (Value<R>) returnVal.getValue();
        }

        return returnVal;
    }

    /**
     * Given a Value, the app should call this method to force the signal to snapshot its value.
     * Signals are replaced by their memoized values and the result is dereferenced.
     *
     * @return Value<S>
     */
    public <S> Value<S> snapshot(EvalPath evalPath, AppianScriptContext context) {
        Value<S> returnVal = (Value<S>) this;

        while (Type.SIGNAL.equals(returnVal.getType())) {
            if (returnVal.getValue() == null) {
                return Type.NULL.nullValue();
            }
            Signal signal = (Signal) returnVal.getValue();
            returnVal = signal.memoValue(evalPath, context);
        }

        returnVal = returnVal.dereference();

        return returnVal;
    }

    public <S> Value<S> snapshotAndExternalize(EvalPath evalPath, AppianScriptContext context) {
        Value<S> returnVal = snapshot(evalPath, context);
        returnVal = returnVal.external(context);
        return returnVal;
    }

}
