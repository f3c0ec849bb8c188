/*
 * Parses strings into BigRational, first as a plain BigDecimal literal. When that fails, it parses
 * again keeping only the digits, the first dot and a flag for any minus sign. Empty input, and
 * text left with no digits or dot, yields null; the two-argument castString chooses whether a lone
 * dot throws or yields null.
 */
package com.torneno.core.type.bigrational;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

import java.math.BigDecimal;

public class CastString extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session services) {
        if (value == null) return null;

        String string = (String)value;
        return (T)castString(string);
    }

    public static BigRational castString(String string) {
        return castString(string, false);
    }

    public static BigRational castString(String string, boolean errorOnLoneDot) {
        // A null string would throw here, so cast filters out null before calling.
        if (string.length() == 0) {
            return null;
        }

        // Try default conversion
        try {
            return BigRational.valueOf(new BigDecimal(string));
        }
        catch (NumberFormatException e1) {
            // Try again by stripping non-numeric characters
            StringBuilder sb = new StringBuilder();
            int length = string.length();
            boolean negative = false;
            boolean decimal = false;
            for (int i = 0; i < length; i++) {
                char ch = string.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    sb.append(ch);
                } else if (ch == '.') {
                    // Only the first dot is kept, so "1.2.3" becomes "1.23".
                    if (!decimal) {
                        sb.append(ch);
                        decimal = true;
                    }
                } else if (ch == '-') {
                    // Any minus, wherever it appears, negates the result once: "$-1,234.50" is
                    // cleaned to 1234.50 and then becomes -1234.50.
                    negative = true;
                }
            }
            if (sb.length() == 0) {
                return null;
            }
            BigRational number;
            try {
                number = BigRational.valueOf(new BigDecimal(sb.toString()));
            }
            catch (NumberFormatException e2) {
                // The cleaned text can still fail to parse, for example when the input is "."
                // alone.
                if (errorOnLoneDot) {
                    throw e2;
                }
                return null;
            }
            if (negative) {
                number = number.negate();
            }
            return number;
        }
    }
}
