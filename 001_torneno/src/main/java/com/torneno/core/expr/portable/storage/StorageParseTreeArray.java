/*
 * Storage for arrays of parse trees. It is a shared singleton whose elements use the
 * StorageParseTree singleton.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.Tree;

public final class StorageParseTreeArray extends StorageArray<Tree> {
    private static final long serialVersionUID = 1L;

    private static final StorageParseTreeArray INSTANCE = new StorageParseTreeArray();

    private StorageParseTreeArray() {
    }

    public static StorageParseTreeArray getInstance() {
        return INSTANCE;
    }

    @Override
    public Class<Tree[]> getStorageClass() {
        return Tree[].class;
    }

    @Override
    public StorageParseTree getComponentStorage() {
        return StorageParseTree.getInstance();
    }

    @Override
    public Tree[][] newArray(int size) {
        // Only the outer array is allocated; each of the size rows is null.
        return new Tree[size][];
    }
}
