package com.torneno.core.expr.fn.set;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Intersection extends PublicFunction {
    public static final String FN_NAME = "intersection";    
    
    
    
    /**
     * Builds an ordered set of the list's elements as values of the given type
     */
    private Set<Value> setFromList(Value listValue, Type typeOf) {
      Set<Value> set = new LinkedHashSet<Value>();
      int length = listValue.getLength();

      for (int i=0;i<length;i++) {
        Object item = listValue.getElementAt(i);
        Value itemValue = typeOf.valueOf(item);
        set.add(itemValue);
      }

      return set;
    }
    
    /**
     * Determines the intersection of a number of lists.  If any list is specified as empty then an empty list is given by default
     * e.g. a=1,2,3,4,5; b=1,3,5 now intersection(a,b) = 1,3,5
     * If any param is a single item, as opposed to a list then it's considered to be a list with a single item
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
      check(value, 2);
      Type baseType = null;
      
      Session session = asc.getSession();
      
      Value firstValue = value[0].external(session);
      Type firstType = firstValue.getType();
      if (firstType.isListType()) {
        baseType = firstType.typeOf();
      } else { // Single item
        baseType = firstType;
      }
      
      Set<Value> intersectionSet;
      Value secondValue = value[1].external(session);
      Type secondType = secondValue.getType();
      if (secondType.isListType()) {
        Contains.validate(baseType, secondType.typeOf());
        // The set starts from the second argument, and each later argument narrows it.
        intersectionSet = setFromList(secondValue, baseType);
      } else {
        Contains.validate(baseType, secondType);
        intersectionSet = new HashSet<Value>();
        intersectionSet.add(secondValue);
      }
      
      for (int i=2; i<value.length;i++) {
        try {
          Value listValue = value[i].external(session);
          Type listType = listValue.getType();
          if (!listType.isListType()) { // It's possible to have single values as operands to intersection
            Contains.validate(baseType, listValue.getType());
            // A single-value operand collapses the set to that value if present. Otherwise the
            // result is empty at once.
            if (intersectionSet.contains(listValue)) {
              intersectionSet.clear();
              intersectionSet.add(listValue);
            } else {
              return baseType.listOf().valueOf(baseType.emptyOf());
            }
          } else {
            Contains.validate(baseType, listValue.getType().typeOf());
            Set<Value> compareSet = setFromList(listValue, baseType);
            intersectionSet.retainAll(compareSet);
            // The method returns as soon as the set is empty, so later arguments are neither read
            // nor validated.
            if (intersectionSet.size()==0) {
              return baseType.listOf().valueOf(baseType.emptyOf()); // If intersection set is empty then they don't intersect at all
            }
          }
        } catch (InvalidTypeException e) {
          throw new FunctionException(e.getMessage(), e);
        }
      }
      
      // The result follows the first argument's order and keeps its duplicates: a=1,1,2 with b=1
      // gives 1,1.
      List<Value> resultList = new LinkedList<Value>();
      if (firstType.isListType()) {
        int length = firstValue.getLength();
        
        for (int j=0;j<length;j++) {
          Value item = baseType.valueOf(firstValue.getElementAt(j));
          if (intersectionSet.contains(item)) {
            resultList.add(item);
          }
        }
      } else {
        if (intersectionSet.contains(firstValue)) {
          resultList.add(firstValue); 
        } 
      }
      if (resultList.size()==0) {
        return baseType.listOf().valueOf(baseType.emptyOf());
      }
      Object[] resultArray = baseType.newArray(resultList.size());
      int i=0;
      for (Value setValue : resultList) {
        // Unlike Difference, storage values are cloned here.
        resultArray[i++] = setValue.cloneStorageValue(); // Clone for immutability
      }
      return baseType.listOf().valueOf(resultArray);
    }
  
    // Pure values
    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
      return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
