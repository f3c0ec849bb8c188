/*
 * Has one constant, NORMAL; its AppianEnum value() returns the name NORMAL, case kept.
 */
package com.torneno.core.expr.portable.cdt;

public enum ButtonStyle implements AppianEnum {
    NORMAL
}
