/*
 * Literal text segment of a message pattern: every replace variant returns the same stored text
 * and ignores the session, index and parameters.
 */
package com.torneno.core.expr.portable.string;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

final class CharSequenceReplacement extends Replacement {
    private final CharSequence replacement;

    public CharSequenceReplacement(CharSequence replacement) {
        this.replacement = replacement;
    }

    @Override
    public CharSequence replace(CharSequence[] parameters) {
        return replacement;
    }

    @Override
    public CharSequence replace(Session session, Object[] parameters) {
        return replacement;
    }

    @Override
    public CharSequence replaceAt(Session session, int index, Value[] parameters) {
        return replacement;
    }

    /**
     * MessageFormatter reads this to precompute its simple string when a pattern reduces to one
     * literal segment.
     */
    public CharSequence getReplacement() {
        return replacement;
    }

    @Override
    public String toString() {
        // Guards against a null text, printing the word null instead.
        return replacement != null ? replacement.toString() : "null";
    }
}
