/*
 * Exposes ExpressionViewModelCreator's expression panel as a three-argument script function taking
 * parse model, path and read-only flag, and returns the built view model.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;

public class ExpressionViewModelCreatorAppianInternal extends Function {

    public static final String FN_NAME = "designView_expressionViewModelCreator_appian_internal";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        super.check(value, 3, 3);

        if (Value.isNull(value[0])) {
            // A null parse model short-circuits to a typed null, so the build call below always
            // has a non-null view model.
            return Type.NULL.nullValue();
        }

        ParseModel parseModel = (ParseModel) new LazyParseModel(value[0]);
        Value<Variant[]> path = value[1].getRuntimeValue();
        // Only a runtime value equal to Value.TRUE makes the panel read-only; anything else yields
        // the editable link.
        boolean readOnly = Value.TRUE.equals(value[2].getRuntimeValue());

        BaseConfigPanelViewModel expressionViewModel = ExpressionViewModelCreator.getInstance()
            .getExpressionViewModel(parseModel, path, readOnly);

        return expressionViewModel.build();
    }
}
