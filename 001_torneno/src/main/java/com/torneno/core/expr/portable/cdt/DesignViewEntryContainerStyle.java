/*
 * Has two constants, ID_DARK and ID_LIGHT, in that order; value() returns each name as written,
 * underscore and case kept.
 */
package com.torneno.core.expr.portable.cdt;

public enum DesignViewEntryContainerStyle implements AppianEnum {
    ID_DARK, ID_LIGHT
}
