/*
 * FIT is the one constant, at ordinal 0; the enum implements AppianEnum.
 */
package com.torneno.core.expr.portable.cdt;

public enum ImageSize2 implements AppianEnum {
    FIT
}
