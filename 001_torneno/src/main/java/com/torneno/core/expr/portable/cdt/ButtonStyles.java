/*
 * Maps a style name to ButtonStyle, with null or empty giving NORMAL.
 */
package com.torneno.core.expr.portable.cdt;

public final class ButtonStyles {
    public static final ButtonStyle DEFAULT = ButtonStyle.NORMAL;

    public static ButtonStyle from(String value) {
        if (value != null && !value.isEmpty()) {
            // Enum name lookup is case-sensitive and throws IllegalArgumentException on unknown
            // names.
            return ButtonStyle.valueOf(value);
        }
        return DEFAULT;
    }

    private ButtonStyles() {
        throw new UnsupportedOperationException();
    }
}
