package com.torneno.core.expr.fn.designer;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.UUID;

/**
 * Generates Universally Unique IDs (UUID). These are not guaranteed to be unique, but are expected to be effectively unique.
 */
public class GenerateUuidFunction extends PublicFunction {
    public static final String FN_NAME = "generateuuid_appian_internal";

    /**
     * Arguments are ignored, and every call produces a fresh random value.
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        return Type.STRING.valueOf(generateUuid());
    }

    public static String generateUuid() {
        // UUID.randomUUID is a random version 4 UUID, and toString gives its 36-character
        // hyphenated form.
        return UUID.randomUUID().toString();
    }
}
