/*
 * Maps a style name to ButtonWidgetStyle; null or empty gives NORMAL, and other strings must match
 * a constant name exactly.
 */
package com.torneno.core.expr.portable.cdt;

public final class ButtonWidgetStyles {

    public static final ButtonWidgetStyle DEFAULT = ButtonWidgetStyle.NORMAL;

    public static ButtonWidgetStyle from(String value) {
        if (value == null || value.length() == 0) {
            // Returns the same constant as DEFAULT.
            return ButtonWidgetStyle.NORMAL;
        }
        return ButtonWidgetStyle.valueOf(value);
    }

    private ButtonWidgetStyles() {
        throw new UnsupportedOperationException();
    }
}
