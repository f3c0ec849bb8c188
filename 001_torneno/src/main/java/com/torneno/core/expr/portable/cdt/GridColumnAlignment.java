/*
 * Three constants, LEFT, CENTER and RIGHT, with ordinals 0 to 2; implements AppianEnum.
 */
package com.torneno.core.expr.portable.cdt;

public enum GridColumnAlignment implements AppianEnum {
    LEFT, CENTER, RIGHT
}
