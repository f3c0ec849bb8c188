package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

/**
 * Qualified name of the SectionLayout2 type; not instantiable.
 */
public final class SectionLayout2Constants {
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "SectionLayout2");

    private SectionLayout2Constants() {
    }
}
