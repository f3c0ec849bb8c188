/*
 * Expression function that builds key=value text from its first two arguments through a shared Key
 * instance, then wraps each resulting string in a start and an end delimiter. eval takes the four
 * raw arguments and evaluates Key on the first two. It then passes that result and the two
 * delimiters to the inherited evaluation, which reaches op and insertkeyval with the three
 * parameters declared in the constructor.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 * Builds key=value pairs from the first two parameters and wraps each pair in the given start and end delimiters.
 */
public class InsertKeyVal
      extends Signature {

    public static final String DEFAULT_START_DELIMITER = "";
    public static final String DEFAULT_END_DELIMITER = "";
    /**
     * Shared by every call; Key as shown holds no per-call state, so sharing it needs no locking.
     */
    private static final Key keyFunction = new Key();


    public InsertKeyVal () {
        super(Type.STRING, new Type[] {Type.LIST_OF_STRING, Type.STRING, Type.STRING}, new boolean[] {true, false, false});
        // Only the two delimiters get defaults, both empty text, so leaving them out yields the
        // bare key=value strings.
        setDefaultParameters(null, Type.STRING.valueOf(DEFAULT_START_DELIMITER), Type.STRING.valueOf(DEFAULT_END_DELIMITER));
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext context) throws ScriptException {

        // Four is passed as both bounds; eval then reads exactly indices 0 to 3: key, value, start
        // delimiter and end delimiter.
        check(params, 4, 4);

        Value[] keyParams = new Value[2];

        keyParams[0] = params[0];
        keyParams[1] = params[1];


        // Key is evaluated on key and value, and its result takes their place as the first,
        // list-typed parameter of this function.
        Value keyValResult = keyFunction.eval(null, keyParams, context); //TODO use evalPath from above?

        Value[] keyValParams = new Value[3];

        keyValParams[0] = keyValResult;
        keyValParams[1] = params[2];
        keyValParams[2] = params[3];

        return super.eval(evalPath, keyValParams, context);

    }

    @Override
    protected Value op(boolean[] scalar,
                       Value[] params,
                       AppianScriptContext context) {

        String[] keyVals = (String[]) params[0].getValue();
        String startDelimiter = (String) params[1].getValue();
        String endDelimiter = (String) params[2].getValue();

        return Type.STRING.valueOf(insertkeyval(keyVals, startDelimiter, endDelimiter));
    }


    public static String insertkeyval(String[] keyVals, String startDelimiter, String endDelimiter) {

        if (keyVals == null)
            keyVals = new String[0];
        // A null delimiter is replaced by the empty default here, so no null reaches the builder,
        // where it would be appended as the text null.
        if (startDelimiter == null || startDelimiter.length() == 0)
            startDelimiter = DEFAULT_START_DELIMITER;
        if (endDelimiter == null || endDelimiter.length() == 0)
            endDelimiter = DEFAULT_END_DELIMITER;

        StringBuilder result = new StringBuilder();

        for (String keyVal : keyVals) {

            // Pairs are concatenated with nothing between them: {"a=1","b=2"} with "[" and "]"
            // gives "[a=1][b=2]".
            result.append(startDelimiter).append(keyVal).append(endDelimiter);
        }

        return result.toString();
    }


    @Override
    public Structure analyze(final StructureBindings context,
                           final String[] bodyFlags,
                           final Structure... body)
            throws ScriptException {
        return new StructureTypes(Type.STRING,Type.LIST_OF_STRING );
    }
}
