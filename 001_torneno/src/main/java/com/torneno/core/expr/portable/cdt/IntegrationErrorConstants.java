package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

/**
 * Qualified name of the IntegrationError type; not instantiable.
 */
public final class IntegrationErrorConstants {
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "IntegrationError");

    private IntegrationErrorConstants() {
    }
}
