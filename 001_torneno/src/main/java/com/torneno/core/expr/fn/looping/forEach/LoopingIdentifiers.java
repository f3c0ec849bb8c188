package com.torneno.core.expr.fn.looping.forEach;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives the identifiers of one iteration of a loop over a list: for the list and a 1-based index,
 * a dictionary of the item at that index, the index, whether it is the first and whether it is the
 * last item, and the number of items. For example loopingidentifiers_appian_internal({"a", "b"}, 2)
 * gives item "b", index 2, isFirst false, isLast true and itemCount 2.
 */
public class LoopingIdentifiers extends PublicFunction {

  public static final String FN_NAME = "loopingIdentifiers_appian_internal";

  public static final String ITEM = "item";
  public static final String INDEX = "index";
  public static final String IS_FIRST = "isFirst";
  public static final String IS_LAST = "isLast";
  public static final String ITEM_COUNT = "itemCount";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2, 2);
    Value list = value[0];
    Integer index = Type.INTEGER.castStorage(value[1], context.getSession());
    int count = Value.isNull(list) ? 0 : list.getType().isListType() ? list.getLength() : 1;
    if (index == null || index < 1 || index > count) {
      throw new FunctionException("Invalid index " + index + " for a list of " + count + " items");
    }
    Value item = list.getType().isListType()
        ? list.getType().typeOf().valueOf(list.getElementAt(index - 1))
        : list;
    Map<String, Value> identifiers = new LinkedHashMap<>();
    identifiers.put(ITEM, item);
    identifiers.put(INDEX, Type.INTEGER.valueOf(index));
    identifiers.put(IS_FIRST, Type.BOOLEAN.valueOf(index == 1 ? 1 : 0));
    identifiers.put(IS_LAST, Type.BOOLEAN.valueOf(index == count ? 1 : 0));
    identifiers.put(ITEM_COUNT, Type.INTEGER.valueOf(count));
    return Type.MAP.valueOf(ImmutableDictionary.of(identifiers));
  }
}
