package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;

/**
 * <pre>A[] = proper(str[])</pre>
 * Returns a list with the case of each element in <code>str[]</code> changed to proper case.<br/>
 * <code>Proper</code> uppercases the first character of each word, and lowercases the rest.
 */
public class Proper extends UniformStringNoNullCheck {
	@Override
	public String op(String item, AppianScriptContext context) {
		return proper(item);
	}

	/**
	 * Formats the string as a proper noun
	 * <ul>
	 * <li>JOÃO TOM & JERRY's bar-B-Q --> João Tom & Jerry's Bar-b-q</li>
	 * <li>"'i thInK So' saId He" --> "'i Think So' Said He"</li>
	 * </ul>
	 */
	public static String proper(String text) {
		if (text == null) {
			return null;
		}
		// Uppercase every character that is preceded with whitespace, lowercase the rest.
		StringBuilder result = new StringBuilder();
		int length = text.length();
		// Starting with a space makes the first character uppercase.
		char lastChar = ' ';
		
		for (int i=0;i<length;i++) {
			char c = text.charAt(i);
			// Only whitespace starts a word, so letters after '-' or an apostrophe are lowercased,
			// and "bar-B-Q" gives "Bar-b-q".
			result.append(Character.isWhitespace(lastChar) ? Character.toUpperCase(c) : Character.toLowerCase(c));
			lastChar = c;
		}
		return result.toString();
	}
}
