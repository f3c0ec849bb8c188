package com.torneno.core.expr.reaction;

/**
 * Marks a smart service whose activity can also be run as an external reaction from an
 * expression.
 */
public interface ExposedAsReaction {
}
