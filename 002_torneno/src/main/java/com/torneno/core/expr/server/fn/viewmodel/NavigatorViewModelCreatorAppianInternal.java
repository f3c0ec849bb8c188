/*
 * Turns a parse model argument into the navigation tree JSON string. It wraps the argument as a
 * lazy parse model and sends the root through the navigator dispatcher together with the selected
 * path. It returns a JSON array holding the root node, or an empty array when the first argument
 * is null.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelNavigator;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal function that builds the navigation tree view model for a parse model and returns it
 * as a JSON array string. The second argument is the selected path; nodes on that path are
 * marked as selected when their view models are created.
 */
public class NavigatorViewModelCreatorAppianInternal extends Function {

  public static final String FN_NAME = "navigator_viewModelCreator_appian_internal";

  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  private static final Value<Variant[]> EMPTY_LIST = Type.LIST_OF_VARIANT.valueOf(new Variant[] {});

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    try {
      // The push and the pop in finally stay paired, so the context's synthetic function stack is
      // restored even when evaluation throws.
      context.pushSyntheticFunctionEval(FN_ID);
      return evalPrivate(evalPath, value, context);
    } finally {
      context.popSyntheticFunctionEval();
    }
  }

  private Value evalPrivate(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    check(value, 2, 2);
    ArrayList<JSONObject> jsonList = Lists.newArrayList();
    if (!Value.isNull(value[0])) {
      ParseModel rootParseModel = new LazyParseModel(value[0]);

      Value<Variant[]> selectedPath = value[1].getRuntimeValue();

      ParseModelNavigator parseModelNavigator = new ParseModelNavigator(rootParseModel);
      ViewModelCreatorParameters vmcParameters = new ViewModelCreatorParameters(parseModelNavigator,
          EMPTY_LIST, selectedPath, evalPath, context, false, FluentDictionary.create()
          .toValue());

      // The dispatcher handles the root, and parent creators recurse through the same dispatcher,
      // so the one returned model already contains the whole tree in its JSON.
      NavigatorViewModel viewModel = NavigatorViewModelDispatcher.getInstance()
          .dispatch(vmcParameters);
      jsonList.add(viewModel.toJson());

    }

    // Even a single root is wrapped in an array, so both branches return an array string.
    return Type.STRING.valueOf(new JSONArray(jsonList).toString());
  }
}
