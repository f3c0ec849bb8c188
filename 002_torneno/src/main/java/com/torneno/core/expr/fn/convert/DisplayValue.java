/*
 * Looks up a search value in a list, or compares it with a single value, and returns the matching
 * item from a parallel replacement, falling back to a default. The default is first cast to the
 * replacement's item type and the search value to the list's item type. This lets the equals
 * checks compare like with like. Match positions map into the replacement by index and wrap when
 * the replacement is shorter.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class DisplayValue extends PublicFunction implements Constants {
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Four arguments in order: search value, values to search, replacement, default.
    check(value, 4, 4);
    return displayValue(value, context); 
  }

  public static Value displayValue(Value[] value, AppianScriptContext context) {
    Value searchValue = value[0];
    Value arrayValue = value[1];
    Value replacement = value[2];
    Value defaultValue = value[3];
    
    if (arrayValue == null || arrayValue.getValue() == null) {
      return defaultValue;
    }
    
    Type arrayType = arrayValue.getType();
    Type itemType = Type.DICTIONARY.equals(arrayType) ? Type.DICTIONARY : arrayType.typeOf();
    Type replacementType = replacement.getType();
      
    // If this cast fails with InvalidTypeException, the default keeps its original type.
    try {
      Type replacementTypeOf = replacementType.typeOf();
      if(!defaultValue.getType().equals(replacementTypeOf)) {
        defaultValue = replacementTypeOf.cast(defaultValue, context.getSession());
      }
    } catch (InvalidTypeException e) {
      //swallow the exception
    }
      
    if(arrayType.isListType() && !itemType.equals(searchValue.getType())) {
      searchValue = itemType.cast(searchValue, context.getSession());
    }

    // A null replacement gives a null of the default's type, possibly cast above, before any
    // search happens.
    if(replacement.isNull()) {
        Type defaultType = defaultValue.getType();
        return defaultType.valueOf(defaultType.nullOf());
    }

    // An empty replacement list yields the VARIANT default unless the searched value is itself an
    // empty list.
    if(replacementType.isListType() && getArrayLength(replacement) == 0 && (!arrayValue.getType().isListType() || getArrayLength(arrayValue) != 0)) {
      return Type.VARIANT.getDefault();
    }

    try { 
      if(arrayType.isListType()) {
      Object array = arrayValue.getValue();
        if(array == null) {
          return defaultValue;
        }
        Object searchItem = searchValue.getValue();
      int length = Array.getLength(array);
        // The scan is linear and the first match wins; a null search value matches items that the
        // item type reports as null.
        for(int i=0; i<length ; i++) {
          Object item = Array.get(array, i);
          if(searchItem == null) {
            if(itemType.isNull(item)) {
              return index(replacement, i, defaultValue);
            }
          } else {
            if(searchItem.equals(item)) {
            return index(replacement, i, defaultValue);
          }
        }
      }

      return defaultValue;
    } else {
      if(searchValue.equals(arrayValue)) {
        return replacement;
      }

      return defaultValue;
    }
    } catch (InvalidTypeException e) {
      return defaultValue;
    } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
      // Reflection errors, such as an out-of-range index or a value that is not an array, fall
      // back to the default.
      return defaultValue;
    }
  }
  
  public static final Value index(Value replacement, int index, Value defaultValue) throws InvalidTypeException {
      if(!replacement.getType().isListType()) {
        return replacement;
      }
         
      int arrayLength = getArrayLength(replacement);
      if(arrayLength == 0) {
        return defaultValue;
      }
      // Wraps the match position into the replacement: a match at 4 with 3 replacements picks
      // element 4 % 3 = 1, and the sign fix covers negative indexes passed by other callers.
      index = index % arrayLength;
      if(index < 0) {
        index += arrayLength;
      }
      Type type = replacement.getType().typeOf();
      Object replacementArray = replacement.getValue();
      Object value = Array.get(replacementArray, index);
      
      return type.valueOf(value);
  }
  
  private static int getArrayLength(Value v) {
    Object internalVal = v.getValue();
    Type t = v.getType();
    
    if(t.isListType()) {
      if(internalVal != null) {
        return Array.getLength(v.getValue());
      }
      return 0;
    }
    //If this value is scalar, then its 'length' is 1
    return 1;
  }
}
