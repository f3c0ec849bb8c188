/*
 * Declares no constants, so no name resolves through valueOf.
 */
package com.torneno.core.expr.portable.cdt;

public enum DecisionHitPolicy implements AppianEnum {
}
