/*
 * Builds an actor result record from up to ten arguments, read by position in the order of
 * KEYWORDS. The first seven become record fields. The value is wrapped in a Variant unless it
 * equals the null value, the error is turned into a string, the four flags become integer
 * true/false constants, and the map is cast to a dictionary or replaced by an empty one. The last
 * three arguments feed only a debug log line, written when a non-null model UUID is given.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special function for constructing an actor result
 * based on the values specified in the return expression
 *
 */
public class Return extends PublicFunction {

    private static final Logger LOG = LoggerFactory.getLogger(Return.class);

    public final static String FN_NAME = "return";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final Value NULL = Type.NULL.valueOf(null);

    private static final String MODEL_UUID_KEY = "modelUuid";
    private static final String PERSISTENT_UUID_KEYWORD = "persistentUuid";
    private static final String CONDITION_INDEX_KEYWORD = "conditionIndex";

    /**
     * Each keyword's position here is the argument index that eval reads, so reordering this array
     * changes which argument feeds which field.
     */
    private static final String[] KEYWORDS = new String[] {
            "value",
            "error",
            "synchronous",
            "continuation",
            "terminate",
            "finalElement",
            "map",
            MODEL_UUID_KEY,
            PERSISTENT_UUID_KEYWORD,
            CONDITION_INDEX_KEYWORD
    };

    @Override
    public String[] getKeywords() {
        return KEYWORDS;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 0, KEYWORDS.length);
        // With no arguments, the value defaults to an IGNORE-typed value instead of null.
        Value arValue = value.length > 0 ? value[0] : Type.IGNORE.valueOf(null);
        Value arError = value.length > 1 ? value[1] : null;
        Value arSynchronous = value.length > 2 ? value[2] : null;
        Value arContinuation = value.length > 3 ? value[3] : null;
        Value arTerminate = value.length > 4 ? value[4] : null;
        Value arFinalElement = value.length > 5 ? value[5] : null;
        Value arMap = value.length > 6 ? value[6] : null;

        ImmutableDictionary map = arMap != null ? Type.MAP.castStorage(arMap, context) : null;

        Value arModelValue = value.length > 7 ? value[7] : null;
        // The message is built only when the model UUID is present and not null and debug logging
        // is on. A missing condition index prints as 0, and the message labels it as counted from
        // 1.
        if (arModelValue != null && !arModelValue.isNull() && LOG.isDebugEnabled()) {
            Value persistentUuidValue = value.length > 8 ? value[8] : null;
            Value arConditionValue = value.length > 9 ? value[9] : null;
            int conditionIndex = arConditionValue != null ? arConditionValue.intValue() : 0;

            LOG.debug(
                    "Filter for model UUID [" + arModelValue + "] at persistent UUID [" + persistentUuidValue + "] failed for condition index [" + conditionIndex +
                            " based at 1]");
        }

        // The fields follow the same order as the first seven keywords. The error field is null
        // when no error is given, and the map field is never null.
        Object[] fields = new Object[]{
                arValue != null && !NULL.equals(arValue) ? new Variant(arValue) : null,
                arError != null ? arError.toString(context) : null,
                booleanOf(arSynchronous),
                booleanOf(arContinuation),
                booleanOf(arTerminate),
                booleanOf(arFinalElement),
                map != null ? map : ImmutableDictionary.empty()
        };
        return Type.ACTOR_RESULT.valueOf(new com.torneno.core.data.Record(Type.ACTOR_RESULT, fields));
    }

    /**
     * A missing argument counts as false. A present one goes through booleanValue to the Integer
     * constants BOOLEAN_TRUE or BOOLEAN_FALSE.
     */
    private static Integer booleanOf(Value v) {
        if (v != null) {
            return v.booleanValue() ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
        }
        return Constants.BOOLEAN_FALSE;
    }
}
