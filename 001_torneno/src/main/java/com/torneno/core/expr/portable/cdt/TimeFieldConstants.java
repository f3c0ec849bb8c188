package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

/**
 * Qualified name of the TimeField type; not instantiable.
 */
public final class TimeFieldConstants {
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "TimeField");

    private TimeFieldConstants() {
    }
}
