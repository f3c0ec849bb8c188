/*
 * Empty marker interface; only its type carries any meaning.
 */
package com.torneno.core.expr.signal;

public interface Unsupported {
}
