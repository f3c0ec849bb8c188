/*
 * Storage for arrays of localized strings. It is a single shared instance that hands element
 * handling to the StorageLocaleString singleton. Its default value is that class's shared empty
 * array.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.suiteapi.common.LocaleString;

public final class StorageLocaleStringArray extends StorageArray<LocaleString> {
    private static final long serialVersionUID = 1L;

    private static final StorageLocaleStringArray INSTANCE = new StorageLocaleStringArray();

    private StorageLocaleStringArray() {
    }

    public static StorageLocaleStringArray getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageLocaleString getComponentStorage() {
        return StorageLocaleString.getInstance();
    }

    @Override
    public Class getStorageClass() {
        return LocaleString[].class;
    }

    @Override
    public boolean isInstance(Object o) {
        return o instanceof LocaleString[];
    }

    @Override
    public LocaleString[][] newArray(int size) {
        // Only the outer array is created; each of the size inner arrays starts as null.
        return new LocaleString[size][];
    }

    @Override
    public LocaleString[] getDefault() {
        // The shared zero-length array is returned, so callers must not count on getting a
        // distinct instance.
        return StorageLocaleString.EMPTY_ARRAY;
    }

}
