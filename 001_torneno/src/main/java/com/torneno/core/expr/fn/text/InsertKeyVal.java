package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

/**
 * Create a string from key(keys, values) pairs, each wrapped in start and end delimiters.
 *
 */
public class InsertKeyVal extends PublicSignature {
  public static final String FN_NAME = "insertkeyval";

  public static final String DEFAULT_START_DELIMITER = "";
  public static final String DEFAULT_END_DELIMITER = "";

  public InsertKeyVal() {
    super(Type.STRING, new Type[]{Type.LIST_OF_STRING, Type.STRING, Type.STRING}, new boolean[]{true, false, false});
    setDefaultParameters(null, Type.STRING.valueOf(DEFAULT_START_DELIMITER), Type.STRING.valueOf(DEFAULT_END_DELIMITER));
  }

  private static final Key keyFunction = new Key();

  /**
   * Takes four arguments: keys, values, start delimiter and end delimiter.
   */
  @Override
  public Value eval(EvalPath evalPath, Value value[], AppianScriptContext context) throws ScriptException {
    // Exactly four are required. The first two go to key() and the last two become the delimiters
    // for the three-parameter signature.
    check(value, 4, 4);
    Value [] keyParameters = new Value[2];
    keyParameters[0] = value[0];
    keyParameters[1] = value[1];
    // The built "key=value" strings replace the first two arguments, so op() only ever sees the
    // joined pairs, never the raw keys and values.
    Value keyResult = keyFunction.eval(null,keyParameters,context);//Form the key list 
    Value[] insertKeyValParameters = new Value[3];
    insertKeyValParameters[0] = keyResult;
    insertKeyValParameters[1] = value[2];
    insertKeyValParameters[2] = value[3];
    return super.eval(evalPath, insertKeyValParameters, context);//Form string with key list for the unified signature
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String[] keyValue = (String[]) params[0].getValue();
    String startDelimiter = (String) params[1].getValue();
    String endDelimiter = (String) params[2].getValue();
    return Type.STRING.valueOf(insertkeyval(keyValue, startDelimiter, endDelimiter));
  }

  /**
   * Format the given array of key/value pair into a string with start and end delimiter
   * @param keyValues the list of key/value pairs
   * @param start the delimiter put before each pair
   * @param end the delimiter put after each pair
   * @return the concatenated pairs
   */
  public static String insertkeyval(String[] keyValues, String start, String end) {
    // A null list yields "". Unlike insertkey, null entries are not skipped and are appended as
    // "null". ["a=1", "b=2"] with "<" and ">" gives "<a=1><b=2>".
    if (keyValues == null) keyValues = new String[0];
    // Null delimiters fall back to the empty default so that "null" is never appended.
    if (start == null || start.length() == 0) {
      start = DEFAULT_START_DELIMITER;
    }

    if (end == null || end.length() == 0) {
      end = DEFAULT_END_DELIMITER;
    }

    StringBuilder sb = new StringBuilder();
    for (String k: keyValues) {
      sb.append(start);
      sb.append(k);
      sb.append(end);
    }
    return sb.toString();
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
