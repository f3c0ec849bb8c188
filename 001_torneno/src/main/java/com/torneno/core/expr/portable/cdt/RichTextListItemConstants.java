package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

/**
 * Qualified name of the RichTextListItem type; not instantiable.
 */
public final class RichTextListItemConstants {
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "RichTextListItem");

    private RichTextListItemConstants() {
    }
}
