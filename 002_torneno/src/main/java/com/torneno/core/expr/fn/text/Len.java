package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformIntegerFromStringNoNullCheck;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Returns the length of text.
 * &nbsp;
 * If you provide a list to 
 * <code>
 * len()</code>
 *, a list expecting the length of each item in the input list will be returned.
 * &nbsp;
 * <br><br>
 * <b>Usage</b>:
 * <br><br>
 * <code>
 * pets = {"dog", "cat", "giraffe"}
 * <br>lengths = len(pets)</code>
 * &nbsp;
 * returns {3, 3, 7}. 
 * &nbsp; 
 * <code>
 * burtsBees = "bees"
 * <br>bees4Burt = len(burtsBees)</code>
 * &nbsp;
 * returns 4.
 * <br><br>
 */
public class Len extends UniformIntegerFromStringNoNullCheck {

	@Override
	public Value evalChecked(
			Value[] params,
			AppianScriptContext context,
			UniformFunctionParameters args) throws ScriptException {
		// A null list argument returns {0} directly instead of going through per-item evaluation.
		if (params != null && params.length == 1 && params[0].getValue() == null && params[0].getType().isListType()) {
		  		return Type.LIST_OF_INTEGER.valueOf(new Integer[]{0});
		}
		return super.evalChecked(params, context, getArgs());
	}

	@Override
	public Integer op(String item) {
		return len(item);
	}

	public static int len(String x) {
	    // This counts code points, so a supplementary character stored as two char units counts as
	    // 1 while String.length() gives 2.
	    return Character.codePointCount(x, 0, x.length());
	}

}
