/*
 * Base for atom storages whose values implement Nullable, so null checks defer to the value
 * itself.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Nullable;

public abstract class StorageNullableAtom<T extends Nullable> extends StorageAtom<T> {

    @Override
    public boolean isNull(Object value) {
        if (value == null) {
            return true;
        } else if (!isInstance(value)) {
            return false;
        } else {
            return ((Nullable) value).isNull();
        }
    }

}
