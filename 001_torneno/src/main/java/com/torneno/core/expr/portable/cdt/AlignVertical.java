/*
 * Declares no constants, so values() has length zero and a switch over it has only a default
 * branch.
 */
package com.torneno.core.expr.portable.cdt;

public enum AlignVertical implements AppianEnum {
}
