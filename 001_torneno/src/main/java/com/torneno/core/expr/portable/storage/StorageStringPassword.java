package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;

/**
 *  <p>The special StorageStringPassword type doesn't do anything but be its own type, so
 *  that passwords can be told apart from plain strings.</p>
 * */
public final class StorageStringPassword extends StorageString {

    private static final long serialVersionUID = 1L;
    private static final StorageStringPassword INSTANCE = new StorageStringPassword();
    /**
     * This package-private empty array is separate from StorageString's.
     */
    static final String[] EMPTY_ARRAY = new String[0];

    protected StorageStringPassword() {
    }

    public static StorageStringPassword getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageStringArray getArrayStorage() {
        // Arrays use StorageStringPasswordArray, so their elements keep the password type rather
        // than plain string.
        return StorageStringPasswordArray.getInstance();
    }

    @Override
    public String toTypedValueStorage(Type<String> expectedType, Object storageValue) {
        // Typed-value storage is the string itself in both directions. A non-String value throws
        // ClassCastException.
        return (String) storageValue;
    }

    @Override
    public String fromTypedValueStorage(Type<String> expectedType, Object typedValueStorage) {
        return (String) typedValueStorage;
    }
}
