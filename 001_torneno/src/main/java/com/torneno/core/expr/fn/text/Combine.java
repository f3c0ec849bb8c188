/*
 * Renders its arguments as text and joins them. A single argument yields one string; for a list,
 * its elements are rendered one by one and appended. With any other number of arguments the result
 * is a list of strings aligned by position: the longest non-null list sets the length, scalars are
 * appended to every entry, and shorter lists add nothing past their end. Type errors during
 * rendering become a FunctionException.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Combine extends PublicFunction {

  public static final String FN_NAME = "combine";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    int length = value.length;
    try {
      if (length == 1) {
        Value itemValue = value[0];
        Type type = itemValue.getType();
        if (type.isListType()) {
          int elementLength = itemValue.getLength();
          StringBuilder sb = new StringBuilder();
          Type typeOf = type.typeOf();
          for (int i = 0; i < elementLength; i++) {
            Object item = itemValue.getElementAt(i);
            // Each raw element is wrapped in the list's element type so it is rendered with that
            // type's session-aware formatting.
            Value indi = typeOf.valueOf(item);
            sb.append(indi.toString(context.getSession()));
          }
          return Type.STRING.valueOf(sb.toString());
        } else {
          return Type.STRING.valueOf(itemValue.toString(context.getSession()));
        }
      } else {
        boolean[] scalar = new boolean[length];
        // -1 means no non-null list has been seen; e.g. combine("a", "b") keeps it at -1, it
        // becomes 1, and the result is {"ab"}.
        int elementLength = -1;
        Type[] typeOf = new Type[length];
        for (int i = 0; i < length; i++) {
          Type type = value[i].getType();
          scalar[i] = !type.isListType();
          if (!scalar[i]) {
            // A list whose value is null adds nothing to the length but still records its element
            // type.
            Object item = value[i].getValue();
            if (item != null) {
              int checkLength = value[i].getLength();
              elementLength = Math.max(checkLength, elementLength);
            }
            typeOf[i] = type.typeOf();
          }
        }
        // Also covers a call with no arguments, which returns a one-element list holding an empty
        // string.
        if (elementLength < 0)
          elementLength = 1;
        StringBuilder[] sb = new StringBuilder[elementLength];
        // One builder per result element
        for (int i = 0; i < elementLength; i++) {
          sb[i] = new StringBuilder();
        }
        for (int i = 0; i < length; i++) {
          if (scalar[i]) {
            for (int j = 0; j < elementLength; j++) {
              sb[j].append(value[i].toString(context.getSession()));
            }
          } else {
            for (int j = 0; j < elementLength; j++) {
              Value itemValue = value[i];
              // Example: combine({"a","b","c"}, "-", {"x","y"}) gives {"a-x","b-y","c-"}.
              if (j < itemValue.getLength()) {
                Object item = itemValue.getElementAt(j);
                Value append = typeOf[i].valueOf(item);
                sb[j].append(append.toString(context.getSession()));
              }

            }
          }
        }
        String[] result = new String[elementLength];
        for (int i = 0; i < elementLength; i++) {
          result[i] = sb[i].toString();
        }
        return Type.LIST_OF_STRING.valueOf(result);
      }
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

}
