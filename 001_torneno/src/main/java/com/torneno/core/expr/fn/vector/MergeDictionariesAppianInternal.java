/*
 * Merges any number of dictionaries into one for mergeDictionaries_appian_internal. eval gathers
 * each key's values from all arguments in argument order, skipping empty dictionaries. It then
 * hands each key's list of values to the injected AppendListAppianInternal and uses that
 * function's result as the key's merged value. The keys of the output follow HashMap iteration
 * order, not input order.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeDictionariesAppianInternal extends PublicFunction {
  public static final String FN_NAME = "mergeDictionaries_appian_internal";

  /**
   * The merge of values under one key is left to this function, so how values are combined is
   * decided there and not in this class.
   */
  private final AppendListAppianInternal appendListAppianInternal;

  public MergeDictionariesAppianInternal(AppendListAppianInternal appendListAppianInternal) {
    this.appendListAppianInternal = appendListAppianInternal;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    Map<String, List<Variant>> dictKeysToValues = new HashMap<String, List<Variant>>();

    for (int i = 0; i < value.length; i++) {
      Value<?> dictionaryValue = value[i];
      Type valueType = dictionaryValue.getType();

      // A null argument or any non-dictionary stops the whole call. The message gives a 1-based
      // position, so the second argument is reported as index 2.
      if (dictionaryValue.isNull() || !Type.DICTIONARY.equals(valueType)) {
        throw new IllegalArgumentException("Only dictionary arguments are allowed. Received a " + valueType.getTypeName()
            + " at index " + (i + 1));
      }

      Dictionary dictionary = (Dictionary) dictionaryValue.getValue();
      if (dictionary.isEmpty()) {
          continue;
      }

      // For example, {a:1} followed by {a:2, b:3} groups a as [1, 2] and b as [3].
      for (Map.Entry<String, Variant> entry : dictionary.entrySet()) {
          String key = entry.getKey();
          List<Variant> existingValues = dictKeysToValues.get(key);
          if (existingValues == null) {
              existingValues = new ArrayList<Variant>();
              dictKeysToValues.put(key, existingValues);
          }
          existingValues.add(entry.getValue());
      }
    }

    // With no arguments, or only empty dictionaries, numKeys is 0 and an empty dictionary is
    // returned.
    int numKeys = dictKeysToValues.size();
    String[] keys = new String[numKeys];
    Value[] values = new Value[numKeys];

    int i = 0;
    for (Map.Entry<String, List<Variant>> entry : dictKeysToValues.entrySet()) {
        List<Variant> entryValues = entry.getValue();
        Variant[] entryValuesArray = entryValues.toArray(new Variant[entryValues.size()]);

        // The grouped variants are passed as the argument array, so a key seen in one dictionary
        // only is still passed through append as a single value.
        Value mergedValues = appendListAppianInternal.eval(evalPath, entryValuesArray, context);

        keys[i] = entry.getKey();
        values[i] = mergedValues;
        i++;
    }

    return Type.DICTIONARY.valueOf(new Dictionary(keys, values));
  }
}
