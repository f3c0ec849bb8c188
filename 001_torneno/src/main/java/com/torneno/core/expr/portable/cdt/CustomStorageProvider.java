package com.torneno.core.expr.portable.cdt;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Names the storage class of the system types that are not held by their foundation's storage. The
 * named class must have a public static no-argument getInstance.
 */
public final class CustomStorageProvider {
    private static final Map<QName, String> CUSTOM_STORAGE_BY_QNAME = new HashMap<>();

    static {
        CUSTOM_STORAGE_BY_QNAME.put(ControlPanelReferenceConstants.QNAME,
            "com.torneno.core.expr.portable.storage.StorageControlPanelReference");
        CUSTOM_STORAGE_BY_QNAME.put(ImmutableParseModelConstants.QNAME,
            "com.torneno.core.expr.portable.storage.StorageImmutableParseModel");
    }

    /**
     * @return the fully qualified name of the storage class for the type, or null when the type
     * uses the storage of its foundation
     */
    public static String getCustomStorageOrNull(QName qName) {
        return CUSTOM_STORAGE_BY_QNAME.get(qName);
    }

    private CustomStorageProvider() {
    }
}
