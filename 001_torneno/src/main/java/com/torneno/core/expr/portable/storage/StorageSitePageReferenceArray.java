/*
 * Array storage for site page references: it names StorageSitePageReference as its element
 * storage, and that class returns this one as its array storage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.SitePageReference;

public class StorageSitePageReferenceArray extends StorageArray<SitePageReference> {

    private static final StorageSitePageReferenceArray INSTANCE = new StorageSitePageReferenceArray();

    public static StorageSitePageReferenceArray getInstance() {
        return INSTANCE;
    }

    @Override
    public Class<SitePageReference[]> getStorageClass() {
        return SitePageReference[].class;
    }

    @Override
    public StorageAtom getComponentStorage() {
        return StorageSitePageReference.getInstance();
    }

    @Override
    public SitePageReference[][] newArray(int size) {
        // Allocates only the outer array, with every row null; unlike the element storage, size
        // zero gets a fresh array and a negative size throws.
        return new SitePageReference[size][];
    }
}
