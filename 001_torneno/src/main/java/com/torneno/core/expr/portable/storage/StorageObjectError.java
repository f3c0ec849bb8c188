/*
 * Object storage for error values. It inherits StorageObject's handling but refuses typed-value
 * conversion. Only null converts back from typed storage; any other value throws. Conversion to
 * typed storage always yields null. Array values go to StorageObjectErrorArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;

public class StorageObjectError extends StorageObject {
    private static final long serialVersionUID = 1L;

    private static final StorageObjectError INSTANCE = new StorageObjectError();

    static final Object[] EMPTY_ARRAY = new Object[0];

    protected StorageObjectError() {
    }

    public static StorageObjectError getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageObjectErrorArray getArrayStorage() {
        return StorageObjectErrorArray.getInstance();
    }

    @Override
    public Object fromTypedValueStorage(final Type<Object> expectedType, final Object typedValueStorage) {
        if (typedValueStorage == null) {
            return null;
        }
        else {
            // The message carries the expected type's id. An expectedType of null here would raise
            // NullPointerException instead.
            throw new IllegalArgumentException("No Type Converter for " + expectedType.getTypeId());
        }
    }

    @Override
    public Object toTypedValueStorage(final Type<Object> expectedType, final Object storageValue) {
        // Always null, so no error value reaches typed-value storage.
        return null;
    }

}
