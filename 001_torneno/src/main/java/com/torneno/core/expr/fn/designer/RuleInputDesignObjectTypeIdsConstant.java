/*
 * Returns one fixed integer list of design object type ids for a call that takes no arguments,
 * timing the call's body under re-evaluation metrics of kind BODY.
 */
package com.torneno.core.expr.fn.designer;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

/**
 * Returns a constant list of the design object type ids usable as rule inputs.
 */
public class RuleInputDesignObjectTypeIdsConstant extends PublicFunction {
    public static final Id FN_ID = new Id(Domain.SYS, "designerruleinputdesignobjecttypeidsconstant");
    private static Integer[] TYPE_IDS = { 86, 20, 63, 40, 60, 61, 39, 260, 80, 82, 13, 28, 35, 12, 16, 5, 41, 19, 186,
            120, 163, 140, 160, 161, 139, 180, 182, 113, 128, 135, 112, 116, 105, 141, 119, 115, 123, 202, 183, 229,
            185, 237, 219, 187, 221, 127, 233, 15, 23, 200, 83, 228, 85, 236, 218, 87, 220, 27, 232 };
    /**
     * Built once from TYPE_IDS when the class loads, so every call returns this same Value rather
     * than a new list.
     */
    private static Value RULE_INPUT_DESIGN_OBJECT_TYPE_IDS = Type.LIST_OF_INTEGER.valueOf(TYPE_IDS);
    private static final long serialVersionUID = 1L;

    @Override public boolean supportsKeywords() {
        return false;
    }

    @Override public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();

        reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
        try {
            // Any argument fails this check; because it sits inside the try, the finally block
            // still stops the BODY timing when it throws.
            check(value, 0, 0);
            return RULE_INPUT_DESIGN_OBJECT_TYPE_IDS;
        } finally {
            reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
        }
    }
}
