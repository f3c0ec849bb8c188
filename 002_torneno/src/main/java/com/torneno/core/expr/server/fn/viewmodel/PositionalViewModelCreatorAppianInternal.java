/*
 * Expression function that returns the positional config-panel entries for the node at a given
 * path inside a parse model. It requires exactly five arguments. Argument 0 is the parse model and
 * argument 1 is the path, with argument 3 read as the read-only flag and argument 4 passed as the
 * last value of ViewModelCreatorParameters. A null parse model gives a null result. The entries
 * come from PositionalViewModelCreator and are converted to a list value.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelNavigator;
import com.torneno.exprdesigner.ParseModelUtils;

import java.util.Arrays;
import java.util.List;

public class PositionalViewModelCreatorAppianInternal extends Function {
  public static final String FN_NAME = "designView_positionalViewModelCreator_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Rejects any call with fewer or more than five arguments.
    super.check(value, 5, 5);

    if (Value.isNull(value[0])) {
      return Type.NULL.nullValue();
    }
    // A null path means the root of the parse model.
    Object[] path = Value.isNull(value[1]) ? new Object[0] : ParseModelUtils.convertVariantPathToObjectPath(value[1]);
    ParseModel parseModel = (ParseModel) new LazyParseModel(value[0]);
    ParseModelNavigator parseModelNavigator = new ParseModelNavigator(parseModel);

    try {
      // Moves the navigator onto the target node before it is handed to the parameters; an unknown
      // key becomes an IllegalArgumentException that shows the path.
      parseModelNavigator.navigateDown(path);
    } catch (KeyNotFoundException e) {
      throw new IllegalArgumentException("Invalid path: " + Arrays.toString(path));
    }

    ViewModelCreatorParameters params = new ViewModelCreatorParameters(
        parseModelNavigator,
        value[1],
        Type.LIST_OF_VARIANT.nullValue(),
        evalPath,
        context,
        Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE).equals(value[3].getRuntimeValue()),
        value[4].getRuntimeValue());
    PositionalViewModelCreator positionalViewModelCreator = new PositionalViewModelCreator(ConfigPanelChildViewModelDispatcher.getInstance());
    List<? extends ConfigPanelViewModel> createConfigPanelViewModel = positionalViewModelCreator.createConfigPanelViewModel(params);
    return ViewModelCreatorHelper.convertToListValue(createConfigPanelViewModel);
  }
}
