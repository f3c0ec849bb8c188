package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * With one argument, returns one string. With several arguments, returns a list whose length is
 * the longest list argument, with scalars repeated in every slot.
 */
public class Combine extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    // Implement each argument separately because we have variable number of parameters
    int length = value.length;
    try {

      // A single argument is combined into one string
      if (length == 1) {
        Value itemValue = value[0];
        Type type = itemValue.getType();
        // A single list argument is joined into one string instead of being returned as a list.
        if (type.isListType()) {
          Object array = itemValue.getValue();
          int elementLength = array == null ? 0 : Array.getLength(array);
          StringBuilder sb = new StringBuilder();
          Type typeof = type.typeOf();
          for (int i = 0; i < elementLength; ++i) {
            Object item = Array.get(array, i);
            Value indi = typeof.valueOf(item);
            sb.append(indi.toString(context.getSession()));
          }
          return Type.STRING.valueOf(sb.toString());
        }
        return Type.STRING.valueOf(itemValue.toString(context.getSession()));
      }

      // Fill in scalar information
      boolean[] scalar = new boolean[length];
      // It stays at -1 when no argument is a non-null list; it then becomes 1, so all-scalar input
      // gives a one-element list.
      int elementLength = -1;
      Type[] typeof = new Type[length];
      for (int i = 0; i < length; i++) {
        Type type = value[i].getType();
        scalar[i] = !type.isListType();
        if (!scalar[i]) {
          Object item = value[i].getValue();
          if (item != null) {
            int checkLength = Array.getLength(item);
            elementLength = Math.max(checkLength, elementLength);
          }
          typeof[i] = type.typeOf();
        }
      }

      // Now convert the array of values into an array of strings where each string is composed of the matching
      // index of each value.
      if (elementLength < 0) {
        elementLength = 1;
      }
      StringBuilder[] sb = new StringBuilder[elementLength];
      for (int i = 0; i < elementLength; ++i) {
        sb[i] = new StringBuilder();
      }
      // For example, combine("a", {"x","y"}, {"1"}) gives {"ax1","ay"}; a shorter list simply adds
      // nothing to the later slots.
      for (int i = 0; i < length; ++i) {
        if (scalar[i]) {
          // Expand out the scalar cases
          for (int j = 0; j < elementLength; ++j) {
            sb[j].append(value[i].toString(context.getSession()));
          }
        } else {
          // Generate the appropriate change in the type
          for (int j = 0; j < elementLength; ++j) {
            Value itemValue = value[i];
            Object array = itemValue.getValue();
            // NOTE: OK because zero length array values are returned here
            // so empty arrays still add to the count
            if (array != null && j < Array.getLength(array)) {
              Object item = Array.get(array, j);
              Value append = typeof[i].valueOf(item);
              sb[j].append(append.toString(context.getSession()));
            }
          }
        }
      }
      // Convert to an array of strings
      String[] result = new String[elementLength];
      for (int i = 0; i < elementLength; ++i) {
        result[i] = sb[i].toString();
      }
      return Type.LIST_OF_STRING.valueOf(result);
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

}
