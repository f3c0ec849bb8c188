package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.util.FluentDictionary;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import com.torneno.core.expr.exceptions.ScriptException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The purpose of this class is to provide an evaluation mechanism for the navigator fn used by the expression
 * navigator. This class extracts the parameters passed in and calls the appropriate {@code ViewModelCreator} based on
 * the type of {@code ParseModel} needed to be processed.
 *
 */
public class NavigatorViewModelCreatorAppianInternal extends Function {

    public static final String FN_NAME = "navigator_viewModelCreator_appian_internal";

    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    /**
     * Path of the root parse model, which has no path elements.
     */
    private static final Value<Variant[]> EMPTY_LIST = Type.LIST_OF_VARIANT.valueOf(new Variant[] {});

    /*
     * @see com.torneno.core.expr.fn.Function#eval(com.torneno.core.expr.EvalPath,
     * com.torneno.core.data.Value[], com.torneno.core.expr.AppianScriptContext)
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        try {
            // The pop in finally keeps the synthetic function stack balanced even when
            // evaluation throws.
            context.pushSyntheticFunctionEval(FN_ID);
            return this.evalPrivate(evalPath, value, context);
        } finally {
            context.popSyntheticFunctionEval();
        }
    }

    private Value evalPrivate(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Takes exactly two arguments: the root parse model and the selected path.
        check(value, 2, 2);
        Value<FieldAddressable> rootParseModel = value[0].getRuntimeValue();
        Value<Variant[]> selectedPath = value[1].getRuntimeValue();
        ArrayList<JSONObject> jsonList = Lists.newArrayList();

        if (!Value.isNull(rootParseModel)) {
            // The root is its own parent, starts with an empty path, is not marked selected, and
            // gets an empty dictionary as the last argument.
            ViewModelCreatorParameters vmcParameters = new ViewModelCreatorParameters(rootParseModel, rootParseModel,
                    EMPTY_LIST, selectedPath, Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE),
                    FluentDictionary.create().toValue());
            NavigatorViewModel viewModel = NavigatorViewModelDispatcher.getInstance().dispatch(evalPath, context,
                    vmcParameters);
            jsonList.add(viewModel.toJson());
        }
        // Always a JSON array string: "[]" for a null root, otherwise one element holding the root
        // model's JSON.
        return Type.STRING.valueOf(new JSONArray(jsonList).toString());
    }
}
