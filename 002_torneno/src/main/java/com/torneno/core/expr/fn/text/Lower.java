/*
 * Lowercases strings using the session's locale, which is first passed through
 * Localization.validateLocale. A single value goes through evalScalar and a list goes through
 * evalList. Null items come back as null.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Localization;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Locale;

/**
 * <pre>A[] = lower(str[])</pre>
 * Returns a list with the case of each element in <code>str[]</code> changed to lowercase.
 */
public class Lower extends UniformStringNoNullCheck {
	@Override
	public Value evalScalar(Value value, AppianScriptContext context,
			UniformFunctionParameters ufp) {
		String item = (String)value.getValue();
		// String.toLowerCase(Locale) depends on the locale, so the same text can give different
		// results in different sessions.
		Locale locale = context.getSession().getLocale();
		locale = Localization.validateLocale(locale);
		if (item != null) {
			item = item.toLowerCase(locale);
		}
		return Type.STRING.valueOf(item);
	}

	@Override
	public Value evalList(Value value, AppianScriptContext context,
			UniformFunctionParameters ufp) {
		String[] array = (String[])value.getValue();
		int length = array.length;
		String[] result = new String[length];
		Locale locale = context.getSession().getLocale();
		locale = Localization.validateLocale(locale);
		for (int i=0;i<length;i++) {
			String item = array[i];
			// Null items are skipped, so result[i] keeps the array's default null and the list
			// keeps its original length.
			if (item != null) {
				item = item.toLowerCase(locale);
				result[i] = item;
			}
		}
		return Type.LIST_OF_STRING.valueOf(result);
	}
}
