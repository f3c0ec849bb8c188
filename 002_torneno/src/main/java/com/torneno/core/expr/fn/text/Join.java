package com.torneno.core.expr.fn.text;

import com.torneno.core.Localization;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Locale;

/**
 * Join a text array using the an optional delimiter. If none is specified the default delimiter is applied.
 */
public class Join
      extends Signature {
    public Join () {
      // The sentinel instance itself is passed so that the default parameter carries that exact
      // reference and join can recognise it by identity.
      this(LOCAL_DELIMITER_SENTINEL);
    }

    /*
     * An explicit String constructor is used to make sure the string is not interned, and so an explicit
     * comparison in the code path can be made by reference rather than by content.
     */
    private static final String LOCAL_DELIMITER_SENTINEL = new String(", ");

    /**
     * When used with a default parameter of a function call a locale dependent value value is used.
     */
    public Join (String defaultDelimiter) {
        super(Type.STRING, new Type[] {Type.LIST_OF_STRING, Type.STRING}, new boolean[] {true, false});
        setDefaultParameters(null, Type.STRING.valueOf(defaultDelimiter));
    }

    @Override
    protected Value op(boolean[] scalar,
                       Value[] params,
                       AppianScriptContext context) {

        String[] text = (String[]) params[0].getValue();
        String delimiter = (String) params[1].getValue();

        // The session locale decides the list separator when the default delimiter is in effect.
        return Type.STRING.valueOf(join(text, delimiter, context.getSession().getLocale()));
    }

    /**
     * Perform an identity comparison of delimiter with LOCAL_DELIMITER_SENTINEL to determine whether the locale should
     * be used to resolve a value that is the correct conjunction. The string value of LOCAL_DELIMITER_SENTINEL should
     * not be considered significant when used in the code path. The token does have value/representation if used in an
     * expression regardless.
     *
     * @see #LOCAL_DELIMITER_SENTINEL
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ES_COMPARING_PARAMETER_STRING_WITH_EQ", justification = "The comparison is deliberately meant to be an object identity, interning is explicity avoided in the creation of LOCAL_DELIMITER_SENTINEL")
    public static String join(final String[] text, String delimiter, Locale locale) {

        locale = Localization.validateLocale(locale);

        StringBuilder joined = new StringBuilder();

        // This is a reference comparison, so an explicit ", " from an expression is a different
        // object (a literal is interned, the sentinel is not) and is kept as given rather than
        // localised.
        if (delimiter == LOCAL_DELIMITER_SENTINEL) {
            delimiter = Localization.getList(locale);
        }

        if (text != null) {
            // first becomes true once an item has been written; after that the delimiter is placed
            // before every later item, never before the first.
            boolean first = false;
            for (String item : text) {
                // Null and empty items are dropped together with their delimiter, so {"a", "",
                // "b"} joined with "-" gives "a-b", not "a--b".
                if (item == null || item.length() <= 0) {
                    continue;
                }
                if (first) {
                    joined.append(delimiter);
                } else {
                    first = true;
                }
                joined.append(item);
            }
        }

        return joined.toString();
    }

    @Override
    public Structure analyze(final StructureBindings context,
                             final String[] bodyFlags,
                             final Structure... body) {
        return new StructureTypes(Type.STRING,Type.LIST_OF_STRING );
    }

}
