/*
 * Declares no constants, so there is no value() text to store.
 */
package com.torneno.core.expr.portable.cdt;

public enum CopilotMessageRole implements AppianEnum {
}
