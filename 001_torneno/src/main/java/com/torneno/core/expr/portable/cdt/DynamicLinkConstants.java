package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

/**
 * Qualified name of the DynamicLink type; not instantiable.
 */
public final class DynamicLinkConstants {
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "DynamicLink");

    private DynamicLinkConstants() {
    }
}
