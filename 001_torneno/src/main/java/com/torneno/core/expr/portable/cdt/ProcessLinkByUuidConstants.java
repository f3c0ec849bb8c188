package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

/**
 * Qualified name of the ProcessLinkByUuid type; not instantiable.
 */
public final class ProcessLinkByUuidConstants {
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "ProcessLinkByUuid");

    private ProcessLinkByUuidConstants() {
    }
}
