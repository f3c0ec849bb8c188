package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

/**
 * Qualified name of the RecordType type; not instantiable.
 */
public final class RecordTypeConstants {
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "RecordType");

    private RecordTypeConstants() {
    }
}
