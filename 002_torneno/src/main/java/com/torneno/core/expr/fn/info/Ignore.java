package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * ??? Ignore :: Any -> ignore
 * This magical function ignores its argument and returns an ignore type
 */
public class Ignore extends Function implements Constants {

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Arguments are neither checked nor counted. Any input yields an IGNORE value.
        return Type.IGNORE.valueOf(null);
    }
}
