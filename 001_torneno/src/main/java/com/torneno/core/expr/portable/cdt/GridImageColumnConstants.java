package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

/**
 * Qualified name of the GridImageColumn type; not instantiable.
 */
public final class GridImageColumnConstants {
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "GridImageColumn");

    private GridImageColumnConstants() {
    }
}
