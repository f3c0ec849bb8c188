package com.torneno.common.logging;

/**
 * An action whose use is logged; its toString() is the text written for it.
 */
public interface LoggeableAction {
}
