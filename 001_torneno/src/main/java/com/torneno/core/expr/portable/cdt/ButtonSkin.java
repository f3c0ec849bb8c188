/*
 * Has no constants, so every non-null name is rejected by valueOf.
 */
package com.torneno.core.expr.portable.cdt;

public enum ButtonSkin implements AppianEnum {
}
