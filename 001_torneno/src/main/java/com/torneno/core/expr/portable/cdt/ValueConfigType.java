/*
 * Enum implementing the same-package enum interface; it declares no constants, so values() is
 * empty.
 */
package com.torneno.core.expr.portable.cdt;

public enum ValueConfigType implements AppianEnum {
}
