/*
 * Formats numbers as text. cast reads the target type's mask and passes the session locale to
 * toString. toString handles null, NaN and the infinities, then uses Format.formatTextNumeric when
 * there is a mask and the localization's default double rendering when there is not. The
 * exponent-digit accessors read and write a setting kept on the environment's localization, not in
 * this class.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Locale;

public class CastDouble extends Cast {
    
    public static int getExponentDigits() {return EvaluationEnvironment.getLocalization().getExponentDigits();}
    public static void setExponentDigits(int exponentDigitsParam) {EvaluationEnvironment.getLocalization().setExponentDigits(exponentDigitsParam);}

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        if (value == null) return (T) "";

        String mask = null;
        try { mask = to.getDatatype().getMask();} catch (InvalidTypeException ignored) {}
        // The session is dereferenced here, so cast needs a non-null session, while the static
        // toString overloads accept a null locale.
        return (T) toString((Number) value, session.getLocale(), mask);
    }


    /**
     * These shorter forms pass null for the mask, so they always take the default localized
     * rendering.
     */
    public static String toString(Number number) {
        return toString(number, null, null);
    }
    
    public static String toString(Number number, Locale locale) {
        return toString(number, locale, null);
    }

    public static String toString(Number number, Locale locale, String mask) {

        if (number == null) return "";

        double dvalue = number.doubleValue();

        // NaN prints as empty text, the same as null, and the infinities print as the infinity
        // sign, with a leading minus for negative infinity.
        if (Double.isNaN(dvalue)) return "";
        if (Double.POSITIVE_INFINITY == dvalue) return "\u221e";
        if (Double.NEGATIVE_INFINITY == dvalue) return "-\u221e";

        // A non-empty mask takes priority over the default rendering and is applied with the given
        // locale, which may be null.
        if ((null != mask) && (mask.length() > 0)) return Format.formatTextNumeric(dvalue, mask, locale);

        return castDoubleToString(dvalue);
    }


    /**
     * Cast a double to String using the current localization.
     */
    public static String castDoubleToString(final double dvalue) {
        return EvaluationEnvironment.getLocalization().castDoubleToString(dvalue);
    }

    /** Cast a double to String using the current localization and the given exponent settings.
     */
    public static String castDoubleToString(final double dvalue,     final boolean includePositiveExponent,     final int exponentDigits
    ) {
        return EvaluationEnvironment.getLocalization().castDoubleToString(dvalue, includePositiveExponent, exponentDigits);
    }
    
}
