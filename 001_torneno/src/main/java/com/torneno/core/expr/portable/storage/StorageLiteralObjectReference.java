/*
 * Base for atom storages whose values are literal object references. Such a value reports its own
 * type as the non-externalizable type. A deep copy of it is the same reference. Subclasses get two
 * shared providers that build the exceptions thrown for failed conversions.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;

import java.util.Optional;
import java.util.function.BiFunction;

public abstract class StorageLiteralObjectReference<T> extends StorageAtom<T> {

    protected final transient BiFunction<Type,Object,RuntimeException> STORAGE_VALUE_OF_EXCEPTION_PROVIDER =
        (type, value) -> storageValueOfError(type, value);
    protected final transient BiFunction<Type,Object,RuntimeException> FROM_TYPED_VALUE_EXCEPTION_PROVIDER =
        (type, value) -> new StorageConversionException("Unhandled storage type: " + value);

    @Override
    public Optional<Type> getNonExternalizableType(final T value, final Type<T> type) {
        // Returns the given type unchanged for every value, including null.
        return Optional.of(type);
    }

    /**
     * Satisfies the contract of {@link StorageAtom#deepCopyOf(Object)} by returning the
     * original object.
     */
    @Override
    public T deepCopyOf(final T object) {
        return object;
    }
}
