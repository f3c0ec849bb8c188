/*
 * Holds the isRequired, isDisabled and choices key names shared by selection fields.
 */
package com.torneno.core.expr.portable.cdt;

public final class SelectionFieldConstants {
    public static final String IS_REQUIRED = "isRequired";
    public static final String IS_DISABLED = "isDisabled";
    public static final String CHOICES = "choices";

    private SelectionFieldConstants() {}
}
