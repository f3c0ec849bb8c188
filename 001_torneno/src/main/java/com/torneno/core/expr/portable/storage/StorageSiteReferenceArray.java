/*
 * Array storage for site references: StorageSiteReference is its element storage, and that class
 * returns this as its array storage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.SiteReference;

public class StorageSiteReferenceArray extends StorageArray<SiteReference> {

    private static final StorageSiteReferenceArray INSTANCE = new StorageSiteReferenceArray();

    public static StorageSiteReferenceArray getInstance() {
        return INSTANCE;
    }

    @Override
    public Class<SiteReference[]> getStorageClass() {
        return SiteReference[].class;
    }

    @Override
    public StorageAtom getComponentStorage() {
        return StorageSiteReference.getInstance();
    }

    @Override
    public SiteReference[][] newArray(int size) {
        // Creates only the outer array, with each row left null until filled.
        return new SiteReference[size][];
    }
}
