/*
 * Declares no constants, so values() returns an empty array, unlike ButtonStyle with its NORMAL.
 */
package com.torneno.core.expr.portable.cdt;

public enum ButtonStyle2 implements AppianEnum {
}
