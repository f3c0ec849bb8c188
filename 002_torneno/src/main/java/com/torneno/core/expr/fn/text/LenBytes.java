package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformIntegerFromStringNoNullCheck;

/**
 * Returns the length of text in UTF-8 bytes.
 * &nbsp;
 * If you provide a list to 
 * <code>
 * lenb()</code>
 *, a list expecting the length of each item in the input list will be returned.
 * &nbsp;
 * <br><br>
 * <b>Usage</b>:
 * <br><br>
 * <code>
 * pets = {"dog", "cat", "giraffe"}
 * <br>lengths = lenb(pets)</code>
 * &nbsp;
 * returns {3, 3, 7}. 
 * &nbsp; 
 * <code>
 * burtsBees = "bees"
 * <br>bees4Burt = lenb(burtsBees)</code>
 * &nbsp;
 * returns 4.
 * <br><br>
 */
public class LenBytes extends UniformIntegerFromStringNoNullCheck implements Constants {

	@Override
	public Integer op(String item) {
		return lenb(item);
	}

	public static int lenb(String x) {
	    // This counts encoded bytes, not characters: "é" has length 1 but 2 bytes, and a
	    // supplementary character takes 4 bytes.
	    byte[] bytes = (x.getBytes(UTF8));
		return bytes.length;
	}

}
