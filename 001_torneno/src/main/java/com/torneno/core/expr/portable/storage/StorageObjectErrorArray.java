/*
 * Array counterpart of StorageObjectError. It is a shared singleton whose elements use
 * StorageObjectError. Typed-value conversion keeps the same rule: null passes, any other input
 * throws, and conversion to typed storage always gives null.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;

public final class StorageObjectErrorArray extends StorageObjectArray {
    private static final long serialVersionUID = 1L;

    private static final StorageObjectErrorArray INSTANCE = new StorageObjectErrorArray();

    private StorageObjectErrorArray() {
    }

    public static StorageObjectErrorArray getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageObject getComponentStorage() {
        return StorageObjectError.getInstance();
    }

    @Override
    public Object fromTypedValueStorage(final Type expectedType, final Object typedValueStorage) {
        if (typedValueStorage == null) {
            return null;
        }
        // Any non-null array, even an empty one, is rejected.
        throw new IllegalArgumentException("No Type Converter for " + expectedType.getTypeId());
    }

    @Override
    public Object toTypedValueStorage(final Type expectedType, final Object storageValue) {
        return null;
    }

}
