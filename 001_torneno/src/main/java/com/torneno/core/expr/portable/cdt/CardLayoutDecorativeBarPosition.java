/*
 * An empty enumeration, so there is no constant whose name value() would return.
 */
package com.torneno.core.expr.portable.cdt;

public enum CardLayoutDecorativeBarPosition implements AppianEnum {
}
