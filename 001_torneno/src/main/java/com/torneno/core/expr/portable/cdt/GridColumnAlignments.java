/*
 * Exposes DEFAULT as LEFT; the private constructor throws UnsupportedOperationException, so no
 * instance is made.
 */
package com.torneno.core.expr.portable.cdt;

public final class GridColumnAlignments {
    public static final GridColumnAlignment DEFAULT = GridColumnAlignment.LEFT;

    private GridColumnAlignments() {
        throw new UnsupportedOperationException();
    }
}
