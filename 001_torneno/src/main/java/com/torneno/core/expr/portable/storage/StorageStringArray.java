/*
 * Array storage for plain strings, which the string element storage uses. storageValueOf returns
 * String arrays as they are. asParameter either passes a String array straight through or copies
 * an Object array element by element, rejecting any non-string element.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;

public class StorageStringArray extends StorageArray<String> {
    private static final long serialVersionUID = 1L;

    private static final StorageStringArray INSTANCE = new StorageStringArray();

    /**
     * Protected so subclasses such as StorageStringSentinelArray can reuse this behaviour with
     * their own singleton.
     */
    protected StorageStringArray() {
    }

    public static StorageStringArray getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageString getComponentStorage() {
        return StorageString.getInstance();
    }

    @Override
    public Class getStorageClass() {
        return String[].class;
    }

    @Override
    public boolean isInstance(Object o) {
        return o instanceof String[];
    }

    @Override
    public String[][] newArray(int size) {
        return new String[size][];
    }

    @Override
    public String[] getDefault() {
        // The default is StorageString's shared empty array, not null.
        return StorageString.EMPTY_ARRAY;
    }

    /**
     * Copies into a new String array, keeping nulls and rejecting any other non-String element,
     * e.g. {"a", null, 3} fails at index 2.
     */
    private String[] asParameterArray(Object[] source) {
        int length = source.length;
        String[] target = new String[length];

        for (int i = 0; i < length; i++) {
            Object sourceValue = source[i];
            if (sourceValue == null) {
                target[i] = null;
            } else {
                if (!(sourceValue instanceof String)) {
                    throw new IllegalArgumentException("Cannot convert to parameter type at index " + i + ": " +
                            sourceValue.getClass());
                }
                target[i] = (String) sourceValue;
            }
        }
        return target;
    }

    @Override
    public String[] storageValueOf(Type expectedType, Object value) {
        if (value == null) {
            return null;
        } else if (isInstance(value)) {
            return (String[]) value;
        } else {
            return super.storageValueOf(expectedType, value);
        }
    }

    @Override
    public Object asParameter(Type expectedType, Object storageValue) {
        if (storageValue == null) {
            return null;
        } else if (storageValue instanceof String[]) {
            String[] source = (String[]) storageValue;
            int length = source.length;
            for (int i = 0; i < length; i++) {
                if (source[i] == null) {
                    return asParameterArray(source);
                }
            }
            return source;
        } else if (storageValue instanceof Object[]) {
            return asParameterArray((Object[]) storageValue);
        } else {
            throw new IllegalArgumentException("Cannot convert to parameter type: " + storageValue.getClass());
        }
    }

}
