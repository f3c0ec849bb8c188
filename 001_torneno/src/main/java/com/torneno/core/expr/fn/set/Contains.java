/*
 * Tests whether every item of the second argument occurs in the first, treating a non-list
 * argument as a one-item list. eval converts both arguments to their external form for the session
 * and uses exact matching. The shared helper loads the first argument into a caller-chosen Set, so
 * that set's own equality decides what counts as a match. Both entry points return Integer
 * constants, which eval wraps as a boolean Value, and validate, also used by other set functions,
 * rejects mismatched element types.
 */
package com.torneno.core.expr.fn.set;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class Contains extends PublicFunction {
  public static final String FN_NAME = "contains";    
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    check(value, 2, 2);
    Session session = asc.getSession();

    Value listValue = value[0].external(session);
    Value elementsValue = value[1].external(session);

    return Type.BOOLEAN.valueOf(evalContainsCaseSensitive(listValue, elementsValue));
  }

  /**
   * Determines if a list contains all of another list
   */
  public static Integer evalContainsCaseSensitive(Value list, Value elements) {
    return evalContainsWithCustomSet(list, elements, new HashSet<Value>());
  }

  /**
   * Determines if a list contains all of another list, ignoring case
   */
  public static Integer evalContainsCaseInsensitive(Value list, Value elements) {
    // A TreeSet matches through the comparator alone, so any two values whose compareToIgnoreCase
    // result is zero count as the same element.
    return evalContainsWithCustomSet(list, elements, new TreeSet<Value>(new Comparator<Value>() {
      @Override
      public int compare(Value o1, Value o2) {
        return o1.compareToIgnoreCase(o2);
      }
    }));
  }


  private static Integer evalContainsWithCustomSet(Value list, Value elements, Set<Value> set) {
    Type baseType = null;
    Type listType = list.getType();
    
    if (listType.isListType()) {
      baseType = listType.typeOf();

      int length = list.getLength();
      for (int i = 0; i < length; i++) {
        Object listItem = list.getElementAt(i);
        // Raw elements are rewrapped as Values of the element type so they compare the same way as
        // the wrapped items checked below.
        Value listValue = baseType.valueOf(listItem);
        set.add(listValue);
      }
    } else {
      baseType = listType;
      set.add(list);
    }

    try {
      if (!elements.getType().isListType()) {
        validate(baseType, elements.getType());
        if (!set.contains(elements)) {
          return Constants.BOOLEAN_FALSE;
        }
      } else {
        // Check if every element in the list is in the set
        //
        int length = elements.getLength();

        Type typeOf = elements.getType().typeOf();
        validate(baseType, typeOf);

        // Stops at the first missing item; an empty second list checks nothing and yields true.
        for (int i = 0; i < length; i++) {
          Object item = elements.getElementAt(i);
          Value itemValue = typeOf.valueOf(item);
          if (!set.contains(itemValue)) {
            return Constants.BOOLEAN_FALSE;
          }
        }
      }
    } catch (InvalidTypeException e) {
      // Type lookups in this block can throw the checked InvalidTypeException; it surfaces as a
      // FunctionException.
      throw new FunctionException(e.getMessage(), e);
    }

    return Constants.BOOLEAN_TRUE;
  }

  private static IllegalArgumentException argumentException(Type baseType, Type elementType) {
    return new IllegalArgumentException("Invalid types, can only act on data of the same type ("+baseType+", "+elementType+")");
  }
  
  /**
   * Passes when baseType is null or equals elementType; otherwise it compares the two types'
   * typeOf results, passing if baseType's is null, and throws IllegalArgumentException when they
   * differ or typeOf itself fails.
   */
  public static void validate(Type baseType, Type elementType) {
    // The anyType will return null, catch this and compare just the types
    if (baseType!= null && !baseType.equals(elementType)) {
      try {
        baseType = baseType.typeOf();
        elementType = elementType.typeOf();
        
        // Catch the anyType, as typeOf returns null
        if (baseType!=null && !baseType.equals(elementType)) {
          throw argumentException(baseType, elementType);
        }
      } catch (InvalidTypeException e) {
        throw argumentException(baseType, elementType);
      }
    }    
  }  
  
  // Pure values
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
