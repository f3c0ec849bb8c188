/*
 * Storage for arrays of lambda values. It is a single shared instance whose elements are handled
 * by the StorageLambda singleton. Every lambda array is reported as a non-serializable value of
 * type LIST_OF_LAMBDA, whatever its contents, and as holding nothing but lambdas.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.portable.Type;

import java.util.Optional;

public final class StorageLambdaArray extends StorageArray<LambdaEvaluable> {
    private static final long serialVersionUID = 1L;

    private static final StorageLambdaArray INSTANCE = new StorageLambdaArray();

    private StorageLambdaArray() {
    }

    public static StorageLambdaArray getInstance() {
        return INSTANCE;
    }

    @Override
    public Class<LambdaEvaluable[]> getStorageClass() {
        return LambdaEvaluable[].class;
    }

    @Override
    public StorageLambda getComponentStorage() {
        return StorageLambda.getInstance();
    }

    @Override
    public LambdaEvaluable[][] newArray(int size) {
        // Only the outer array is allocated; each of the size rows starts as null.
        return new LambdaEvaluable[size][];
    }

    @Override
    public Optional<Type> getNonSerializableType(LambdaEvaluable[] value, Type<LambdaEvaluable[]> type) {
        // The answer does not depend on the value or the type passed in, so an empty array is also
        // reported this way.
        return Optional.of(Type.LIST_OF_LAMBDA);
    }

    @Override
    public boolean containsOnlyLambdas(LambdaEvaluable[] value) {
        // Always true, even for an empty array or one with null slots, because the element type
        // can hold nothing but lambdas.
        return true;
    }
}
