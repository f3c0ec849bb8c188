/*
 * Declares no constants, so no value() text exists for it.
 */
package com.torneno.core.expr.portable.cdt;

public enum CertifiedSAILExtensionHeight implements AppianEnum {
}
