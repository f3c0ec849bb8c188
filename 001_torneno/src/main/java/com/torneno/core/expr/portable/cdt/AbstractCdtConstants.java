/*
 * Holds the reserved key names for attribute entries, both beginning with @.
 */
package com.torneno.core.expr.portable.cdt;

public final class AbstractCdtConstants {
    public static final String ATTRIBUTES = "@attributes";

    public static final String ANY_ATTRIBUTE = "@anyAttribute";

    private AbstractCdtConstants() {
    }
}
