/*
 * Concatenates the grid rows of several entries into one list capped at a row limit; each entry is
 * a dictionary with parseId and placeholderValue. For each entry in order, the formatter is
 * evaluated with the 1-based entry index, the placeholder value and the rows still available,
 * under an eval path keyed by parseId, and the rows it returns are appended. Once the total
 * reaches the limit, the loop stops, keeps that entry's truncatedRows and counts the entries never
 * evaluated.
 */
package com.torneno.core.expr;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class IdLvvGridData extends Function {

  public static final String FN_NAME = "idlvvgriddata";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath baseEvalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Arguments are: 0 the list of entry dictionaries, 1 the row limit, and 2 the formatter
    // function Id.
    check(value, 3, 3);
    @SuppressWarnings("unchecked") Value<ImmutableDictionary[]> inputsValue = (Value<ImmutableDictionary[]>)value[0];
    ImmutableDictionary[] inputs = inputsValue.getValue();
    int rowLimit = value[1].intValue();
    Evaluable<?> formatterFn = DefaultEvaluable.resolve((Id) value[2].getValue(), context);

    List<Dictionary> results = new LinkedList<>();

    int index = 0;
    int truncatedRows = 0;
    for (ImmutableDictionary lvInfo : inputs) {
      index++;
      String parseId = lvInfo.get("parseId").toString(); // string form of the 'Value'
      Value<?> placeholderValue = lvInfo.get("placeholderValue");
      EvalPath evalPath = baseEvalPath.addLoopingFnKeyword(parseId);

      // Rows still available; for example, with limit 50 and 45 rows so far, 5 is passed.
      Value<Integer> rowLimitValue = Type.INTEGER.valueOf(rowLimit - results.size());
      Value<Integer> indexValue = Type.INTEGER.valueOf(index);
      ImmutableDictionary iterationResult = (ImmutableDictionary)
          formatterFn.eval(evalPath, null, new Value[] { indexValue, placeholderValue, rowLimitValue }, context).getValue();
      Dictionary[] resultArray = (Dictionary[]) iterationResult.get("results").getValue();

      results.addAll(Arrays.asList(resultArray));
      // Because the check is >=, the loop also ends when the formatter returns more rows than were
      // available; those extra rows are kept.
      if (results.size() >= rowLimit) {
        truncatedRows = iterationResult.get("truncatedRows").intValue();
        break;
      }
    }

    // Entries after the one that reached the limit. Example: with 5 entries and the limit reached
    // on the 2nd, index is 2, giving 3. If the loop runs to the end, index equals the length and
    // this is 0.
    int truncatedVariables = inputs.length - index;
    Value<Dictionary[]> resultsValue = Type.LIST_OF_DICTIONARY.valueOf(results.toArray(Dictionary.EMPTY_LIST));
    ImmutableDictionary outputMap = new ImmutableDictionary(new String[]{"results", "truncatedRows", "truncatedVariables"},
            new Value[]{resultsValue, Type.INTEGER.valueOf(truncatedRows), Type.INTEGER.valueOf(truncatedVariables)});
    return Type.MAP.valueOf(outputMap);
  }

}
