package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

/**
 * Qualified name of the PagingInfo type; not instantiable.
 */
public final class PagingInfoConstants {
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "PagingInfo");

    private PagingInfoConstants() {
    }
}
