/*
 * Has no constants; valueOf throws IllegalArgumentException for every non-null name.
 */
package com.torneno.core.expr.portable.cdt;

public enum DataPaletteUiType implements AppianEnum {
}
