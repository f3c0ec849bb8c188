/*
 * An empty enumeration; no name resolves through valueOf.
 */
package com.torneno.core.expr.portable.cdt;

public enum ContentHeight implements AppianEnum {
}
