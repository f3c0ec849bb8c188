/*
 * Array counterpart of StorageLiteralObjectReference: any array value reports its own array type
 * as non-externalizable.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;

import java.util.Optional;

public abstract class StorageLiteralObjectReferenceArray<T> extends StorageArray<T> {

    @Override
    public Optional<Type> getNonExternalizableType(final T[] value, final Type<T[]> type) {
        return Optional.of(type);
    }

}
