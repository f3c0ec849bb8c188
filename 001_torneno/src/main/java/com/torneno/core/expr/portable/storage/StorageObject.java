/*
 * Catch-all atom storage that accepts any Java object and passes values through unconverted and
 * uncopied. Integer parameters are sent as an int pair of value and type id; other values use the
 * inherited tuple form. StorageObjectError and StorageObjectNull extend it through the protected
 * constructor, each with its own singleton and array storage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

public class StorageObject extends StorageAtom<Object> {
    private static final long serialVersionUID = 1L;

    private static final StorageObject INSTANCE = new StorageObject();

    static final Object[] EMPTY_ARRAY = new Object[0];
    /**
     * Each non-null object weighs 1, whatever its actual size.
     */
    private static final int MEMORY_WEIGHT = 1;

    /**
     * Protected so that subclasses can create their own singletons.
     */
    protected StorageObject() {
    }

    public static StorageObject getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageObjectArray getArrayStorage() {
        return StorageObjectArray.getInstance();
    }

    @Override
    public Class getStorageClass() {
        return Object.class;
    }

    //OK because we know that Object.class allows anything
    @Override
    public boolean isInstance(Object o) {
        return true;
    }

    @Override
    public Object[] newArray(int size) {
        // A size of 0 returns the shared EMPTY_ARRAY instead of a new array.
        return (size != 0) ? new Object[size] : EMPTY_ARRAY;
    }

    @Override
    public long getMemoryWeight(Object storageValue) {
        return (storageValue == null) ? 0 : MEMORY_WEIGHT;
    }

    @Override
    public Object fromTypedValueStorage(final Type<Object> expectedType, final Object typedValueStorage) {
        // Identity conversion in both directions, since any object is valid storage.
        return typedValueStorage;
    }

    @Override
    public Object toTypedValueStorage(final Type<Object> expectedType, final Object storageValue) {
        return storageValue;
    }

    /*
     * Integer parameters are returned as an int pair of value and type id.
     */
    @Override
    public Object asParameterTuple(Type expectedType, Object storageValue) {
        final Object parameterValue = asParameter(expectedType, storageValue);
        if (parameterValue instanceof Integer) {
            final Long typeId = expectedType.getTypeId();
            // A missing type id becomes Integer.MIN_VALUE, and a long id is truncated by intValue.
            final int intTypeId = (typeId != null) ? typeId.intValue() : Integer.MIN_VALUE;
            if (storageValue == null) {
                // Integer.MIN_VALUE stands for a null value in the int pair.
                return new int[] {Integer.MIN_VALUE, intTypeId};
            }
            final int value = ((Integer) parameterValue).intValue();
            // For example, Integer 7 with type id 3 gives {7, 3}.
            return new int[] {value, intTypeId};
        }
        return super.asParameterTuple(expectedType, storageValue);
    }

    @Override
    public Object deepCopyOf(final Object object) {
        // Objects are shared, not copied, because their structure is unknown to this storage.
        return object;
    }

    @Override
    public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<Object> type, Object value) {
    }
}
