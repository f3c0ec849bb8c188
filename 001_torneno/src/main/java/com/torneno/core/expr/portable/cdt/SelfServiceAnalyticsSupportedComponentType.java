/*
 * Enum implementing the same-package enum interface; no constants are declared, so values()
 * returns an empty array.
 */
package com.torneno.core.expr.portable.cdt;

public enum SelfServiceAnalyticsSupportedComponentType implements AppianEnum {
}
