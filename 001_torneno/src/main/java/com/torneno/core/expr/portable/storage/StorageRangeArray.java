/*
 * Array-level storage for Range[] values: a singleton whose component storage is StorageRange and
 * whose default value is StorageRange's shared empty array.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Range;

public final class StorageRangeArray
extends StorageArray<Range>
{
private static final long serialVersionUID = 1L;

private static final StorageRangeArray INSTANCE =
new StorageRangeArray();


public static StorageRangeArray getInstance() {
return INSTANCE;
}


private StorageRangeArray() {
super();
}


@Override
public Class getStorageClass() {
return Range[].class;
}
@Override
public StorageRange getComponentStorage() {
return StorageRange.getInstance();
}

@Override
public Range[][] newArray(final int size) {
// Allocates only the outer array; each inner Range[] slot starts as null.
return new Range[size][];
}


@Override
public boolean isInstance(final Object o) {
return o instanceof Range[];
}


@Override
public Range[] getDefault() {
return StorageRange.EMPTY_ARRAY;
}


}
