/*
 * Parses text into typed values. With one non-list argument, the value is cast to a string and
 * parsed by valueOf. With a list argument, or with two arguments that Split turns into a list,
 * each string is parsed separately. The results are then condensed; if they condense to a list of
 * variants, that list is cast to doubles.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;
import com.torneno.core.type.ParseText;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class ValueOf extends Function implements Constants {
  private Split splitFunction = new Split();

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    nullCheck(value, 1, 2);
    Session session = context.getSession();
    Value actualValue;
    Type actualType;
    if (value.length == 2) {
      // With two arguments, Split receives both and its result is treated as a list of strings.
      actualValue = splitFunction.eval(evalPath, null, value, context);
      actualType = Type.LIST_OF_STRING;
    } else {
      actualValue = value[0];
      actualType = actualValue.getType();
      if (!actualType.isListType()) {
        actualValue = Type.STRING.cast(actualValue, session);
        String valueString = (String) actualValue.getValue();
        return valueOf(valueString, session);
      }
      actualValue = Type.LIST_OF_STRING.cast(actualValue, context.getSession());
      actualType = Type.LIST_OF_STRING;
    }

    String[] stringList = (String[]) actualValue.getValue();
    // An empty list gives an empty list of variants, skipping the condensing and double cast
    // below.
    if (stringList.length == 0) {
      return Type.LIST_OF_VARIANT.valueOf(Type.LIST_OF_VARIANT.emptyOf());
    }
    Value[] results = new Value[stringList.length];
    for (int i = 0; i < stringList.length; ++i) {
      results[i] = valueOf(stringList[i], session);
    }
    Value resultList = Value.condenseList(results, session);
    // A list of variants results from mixed element types; it is cast so that a list of doubles is
    // returned.
    if (resultList.getType().equals(Type.LIST_OF_VARIANT)) {
      resultList = Type.LIST_OF_DOUBLE.cast(resultList, session);
    }
    return resultList;
  }

  public static Value valueOf(String text, Session session) throws InvalidTypeException {
    // Null or empty text gives a null integer.
    if (text != null && !text.equals("")) {
      // Text with at least two of any one of ':', '/', '-' or '.' goes to ParseText. So "1-2-3"
      // and "1.2.3" go to ParseText, while "-4" has one '-' and becomes an integer.
      boolean castToDate = moreThanOne(text, ':') || moreThanOne(text, '/') || moreThanOne(text, '-') || moreThanOne(text, '.');
      if (castToDate) {
        return ParseText.parse(text, false, session);
      } else {
        // Okay to use the period for a decimal point.
        String decimal = ".";
        // A single period selects a double, as in "3.5" becoming 3.5; text with no period is cast
        // to an integer.
        if (text.contains(decimal)) { // Floaty
          return Type.DOUBLE.cast(Type.STRING.valueOf(text), session);
        } else {
          return Type.INTEGER.cast(Type.STRING.valueOf(text), session);
        }
      }
    }
    return Type.INTEGER.valueOf(null);
  }

  public static boolean moreThanOne(String text, char find) {
    int first = text.indexOf(find);
    // Looks for a second occurrence starting one character past the first, so the two must be
    // separate characters.
    return first > -1 && text.indexOf(find, first + 1) > -1;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // Declares the possible result types: timestamp, date, time or double, each as a single value
    // or a list.
    return new StructureTypes(Type.TIMESTAMP, Type.LIST_OF_TIMESTAMP, Type.DATE, Type.LIST_OF_DATE, Type.TIME, Type.LIST_OF_TIME, Type.DOUBLE,
        Type.LIST_OF_DOUBLE);
  }
}
