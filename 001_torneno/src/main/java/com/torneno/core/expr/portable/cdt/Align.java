/*
 * Has one constant, DEFAULT, and its AppianEnum value() returns the text DEFAULT, upper case kept.
 */
package com.torneno.core.expr.portable.cdt;

public enum Align implements AppianEnum {
    DEFAULT
}
