/*
 * Implements the expression function that builds a keyworded view model from a serialized parse
 * model. It needs exactly three arguments, and only the first one reaches the result. That
 * argument is wrapped in a lazy parse model and given, through a navigator, to a keyworded view
 * model creator that uses the shared config panel child dispatcher.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelNavigator;

public class KeywordedViewModelCreatorAppianInternal extends Function {
  public static final String FN_NAME = "designView_keywordedViewModelCreator_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
    // Fails the call unless exactly three arguments are passed; this runs before any argument is
    // read.
    super.check(args, 3, 3);
    // A null parse model gives a typed null list of dictionaries rather than an empty list, so
    // callers can tell the two apart.
    if (Value.isNull(args[0])) {
      return Type.LIST_OF_DICTIONARY.nullValue();
    }
    ParseModel parentParseModel = new LazyParseModel(args[0]);
    boolean includeOptionalParameters = Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE).equals(args[1].getRuntimeValue());
    Value<Variant[]> parentPath = args[2].getRuntimeValue();
    // The creator takes an editable view and the optional parameters dictionary; this function has
    // no bindings to offer, so the dictionary is empty either way.
    return new KeywordedViewModelCreator(ConfigPanelChildViewModelDispatcher.getInstance())
        .getKeywordedViewModel(evalPath, context, new ParseModelNavigator(parentParseModel), false, FluentDictionary.create().toValue());
  }
}
