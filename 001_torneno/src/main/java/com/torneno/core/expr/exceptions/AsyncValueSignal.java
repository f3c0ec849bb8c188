/*
 * Marker subtype of SignalError that adds no state or behavior.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.SignalError;

public class AsyncValueSignal extends SignalError {
}
