package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

/**
 * Qualified name of the HeaderText type; not instantiable.
 */
public final class HeaderTextConstants {
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "HeaderText");

    private HeaderTextConstants() {
    }
}
