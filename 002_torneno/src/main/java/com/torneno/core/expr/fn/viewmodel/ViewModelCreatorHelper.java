/*
 * Evaluates parse-model text for view models through a shared Indirect function. getLabelNodeText
 * reads a "label" child and returns its evaluated text only when the child is a non-empty literal
 * and the result is a non-blank string. Every other case gives an empty Optional.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.dynamic.Indirect;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.core.data.parsemodel.ParseModel;
import com.google.common.base.Strings;

import java.util.Optional;

import com.torneno.core.expr.exceptions.ScriptException;

final class ViewModelCreatorHelper {
    /**
     * One Indirect instance serves every call, so it is reached only through evaluateExpression.
     */
    private final static Indirect EVAL_FUNCTION = new Indirect();
    private static final String LABEL = "label";

    private ViewModelCreatorHelper() {
    }

    static Value getDisplayValue(EvalPath evalPath, AppianScriptContext appianScriptContext, ParseModel parseModel) throws ScriptException {
        return evaluateExpression(evalPath, appianScriptContext, parseModel.getValue());
    }

    static Optional<String> getLabelNodeText(EvalPath evalPath, AppianScriptContext appianScriptContext, ParseModel parseModel) throws ScriptException {
        // The key is checked first, and the catch still turns a KeyNotFoundException from
        // getChildByKey into an empty result.
        if (!parseModel.hasChildWithKey(LABEL)) {
            return Optional.empty();
        }

        ParseModel childParseModel;
        try {
            childParseModel = parseModel.getChildByKey(LABEL);
        } catch (KeyNotFoundException e) {
            return Optional.empty();
        }

        if (!childParseModel.isLiteral() || Strings.isNullOrEmpty(childParseModel.getValue())) {
            return Optional.empty();
        }

        Value displayValue = getDisplayValue(evalPath, appianScriptContext, childParseModel);
        // A null result becomes "" so the blank check below rejects it.
        String displayValueText = displayValue.isNull() ? "" : String.valueOf(displayValue.getValue()).trim();
        // Blankness is judged on the trimmed text, but the untrimmed value is returned, so " Name
        // " comes back as " Name ".
        return displayValue.getType() == Type.STRING && !Strings.isNullOrEmpty(displayValueText) ? Optional.of(String.valueOf(displayValue.getValue())) : Optional.empty();
    }

    /**
     * Null or empty text gives Type.NULL's null value without calling the evaluator.
     */
    private static Value evaluateExpression(EvalPath evalPath, AppianScriptContext appianScriptContext, String value) throws ScriptException {
        if (!Strings.isNullOrEmpty(value)) {
            return EVAL_FUNCTION.eval(evalPath, new Value[]{Type.STRING.valueOf(value)}, appianScriptContext);
        } else {
            return Type.NULL.nullValue();
        }
    }
}
