/*
 * String array storage whose element storage is StorageStringSentinel, and that class returns this
 * one as its array storage; all other behaviour comes from StorageStringArray.
 */
package com.torneno.core.expr.portable.storage;

public class StorageStringSentinelArray extends StorageStringArray {
    
    private static final StorageStringSentinelArray INSTANCE = new StorageStringSentinelArray();
    private static final long serialVersionUID = 1L;

    protected StorageStringSentinelArray() {}

    public static StorageStringSentinelArray getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageStringSentinel getComponentStorage() {
        return StorageStringSentinel.getInstance();
    }
    
}
