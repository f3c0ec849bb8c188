/*
 * Turns a boolean held as a number into text, with zero giving the false word and anything else
 * the true word. The words come from a "true;false" style mask on the target type. For the boolean
 * type the mask is read once in the constructor and kept in the fields. Any other target has its
 * mask read again on each call.
 */
package com.torneno.core.type.string;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastBoolean extends Cast {

    /**
     * These fields hold the fallback words, which the constructor may replace with those from the
     * boolean type's mask.
     */
    private String t = Constants.STRING_TRUE;
    private String f = Constants.STRING_FALSE;

    public CastBoolean() {
        String t = this.t;    // default for TO type
        String f = this.f;    // default for TO type
        String mask = null;
        try {
            mask = Type.BOOLEAN.getDatatype().getMask();
            if (mask != null && mask.length() > 0) {
                // Text before the first semicolon is the true word and the rest is the false word,
                // so "Yes;No" gives "Yes" and "No". An empty side, as in ";No", falls back to the
                // constant, and a mask with no semicolon leaves both defaults.
                int index = mask.indexOf(';');
                if (index >= 0) {
                    t = mask.substring(0, index);
                    f = mask.substring(index + 1);
                    if (t.length() == 0) t = Constants.STRING_TRUE;
                    if (f.length() == 0) f = Constants.STRING_FALSE;
                }
            }
        } catch (InvalidTypeException ignored) {}
        // When the datatype lookup throws, the words fall back to the constants.
        this.t = t;
        this.f = f;
    }

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        String t = this.t;    // default for TO type
        String f = this.f;    // default for TO type
        String mask = null;
        // A BOOLEAN target reuses the words read in the constructor. Other targets parse their own
        // mask with the same rules, so one instance serves targets with different words.
        if (!Type.BOOLEAN.equals(to)) {
            try {
                mask = to.getDatatype().getMask();
                if (mask != null && mask.length() > 0) {
                    int index = mask.indexOf(';');
                    if (index >= 0) {
                        t = mask.substring(0, index);
                        f = mask.substring(index + 1);
                        if (t.length() == 0) t = Constants.STRING_TRUE;
                        if (f.length() == 0) f = Constants.STRING_FALSE;
                    }
                }
            } catch (InvalidTypeException ignored) {}
        }

        if (value == null) return (T) "";
        Number number = (Number) value;
        Number bvalue = valueOf(number);
        // Like a null input, a null valueOf result returns an empty string.
        if (bvalue == null) return (T) "";

        // Only intValue decides, so for a Number that truncates, such as 0.5, the result is the
        // false word, while 1 or -1 give the true word.
        return bvalue.intValue() == 0 ? (T) f : (T) t;
    }
}
