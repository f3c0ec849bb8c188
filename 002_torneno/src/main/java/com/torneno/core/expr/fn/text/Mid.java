package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 * <pre>string = mid(source_str, start_int, char_int)</pre>
 * Returns a substring from a string.
 * 
 * <code>A</code> is the string from which to extract characters.
 * <br/>
 * <code>B</code> is the starting character's index. The first character in the
 * string is 1. If <code>A</code> is null or the index is off the end of the string, then
 * <code>mid</code> returns an empty string.
 * <br/>
 * <code>C</code> is the number of characters to extract. If there are fewer characters 
 * remaining in <code>str</code> than the value specified, the function extracts 
 * all characters up to the end of the string.
 * <h3>Examples:</h3>
 * <pre>mid("Appian",1, 3)	
 * App
 * 
 * mid("Appian",2, 3)	
 * ppi
 * 
 * mid("Appian",3, 1)	
 * p
 * 
 * mid("Appian",9, 1)
 * [empty string]
 * 
 * mid(null, 0, 2)
 * [empty string]
 * 
 * mid("Appian", null, 2)
 * [empty string]
 * </pre>
 * 
 */
public class Mid extends Signature {
	public Mid() {
		super(Type.STRING, new Type[] { Type.STRING, Type.INTEGER, Type.INTEGER });
	}

	@Override
	protected Value op(boolean[] scalar, Value[] params) {
		String text = (String) params[0].getValue();
		// A null text, start or count becomes "", 0 or 0, and any of these then gives "".
		if (text == null) {
			text = "";
		}
		Integer start = (Integer) params[1].getValue();
		if (start == null) {
			start = 0;
		}
		Integer count = (Integer) params[2].getValue();
		if (count == null) {
			count = 0;
		}

		return Type.STRING.valueOf(mid(text, start, count));
	}

	/**
	 * Extracts <code>count</code> characters from <code>text</code>, starting at <code>start</code>, 1-based
	 * indexing.
	 * <p>
	 * mid("Testing", 1, 2) --> "Te" mid("Testing", 2, 2) --> "es" mid("Testing",
	 * 7, 1) --> "g" mid("Testing", 1, 10) --> "Testing"
	 */
	public static String mid(String text, int start, int count) {
		int length = text.length();
		// start is 1-based. A start of 0, a count below 1 or a start past the end all give "".
		if (count < 1 || start < 1 || start > length) {
			return "";
		}
		// Taking the rest here also keeps start + count - 1 from overflowing for a huge count.
		// With "Testing" (7 chars), start 2 and count 6 exceed 5, so the result is "esting".
		if (count > length - start) {
			return text.substring(start - 1);
		}
		// "Testing", 2, 2 gives substring(1, 3), which is "es".
		return text.substring(start - 1, start + count - 1);
	}

        @Override
    public Structure analyze (StructureBindings bindings, String[] keywords, Structure... body) {
      return new StructureTypes ( Type.STRING , Type.LIST_OF_STRING );
    }

}
