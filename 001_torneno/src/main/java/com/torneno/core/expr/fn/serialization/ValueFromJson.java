/*
 * Casts its one argument to text, parses it as JSON into a Variant and rebuilds a Value from the
 * type and payload that Variant carries, so the result's type comes from the JSON content rather
 * than from the caller.
 */
package com.torneno.core.expr.fn.serialization;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ValueFromJson extends Function {
	public static final String FN_NAME = "valueFromJson";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) throws ScriptException {
		// Exactly one argument is accepted.
		check(value, 1, 1);
		
		String json = Type.STRING.castStorage(value[0], asc);
		Variant variant = Type.VARIANT.fromJson(json);
		Type variantType = variant.getType();
		Object variantValue = variant.getValue();
		
		return variantType.valueOf(variantValue);
	}
}
