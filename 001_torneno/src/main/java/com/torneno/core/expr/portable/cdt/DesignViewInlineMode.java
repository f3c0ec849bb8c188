/*
 * Declares no constants, so values() returns an empty array.
 */
package com.torneno.core.expr.portable.cdt;

public enum DesignViewInlineMode implements AppianEnum {
}
