package com.torneno.core.expr.fn.set;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Difference extends PublicFunction {
    public static final String FN_NAME = "difference";    
    
    
    
    /**
     * Determines the difference of a number of lists.
     * The second list is subtracted from the first, and each subsequent list is 
     * subtracted from the result of the previous list 
     * e.g. a=1,2,3,4,5; b=1,3; c=2,4; difference(a,b,c) = 5
     * If any param is a single item, as opposed to a list then it's considered to be a list with a single item
     * The order of the first list is preserved
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
      // At least two arguments are required.
      check(value, 2);
      // This holds every value from all later arguments together. Removing their union equals
      // subtracting each list in turn.
      Set<Value> differenceSet = new LinkedHashSet<Value>();
      Type baseType = null;
      
      Value firstValue = value[0].external(asc.getSession());
      Type firstType = firstValue.getType();
      if (firstType.isListType()) {
        baseType = firstType.typeOf();
      } else { // Single item
        baseType = firstType;
      }
      
      for (int i=1;i<value.length;i++) {
        try {
          // Add all items from the following arrays into the one difference set
          Value listValue = value[i].external(asc.getSession());
          Type listType = listValue.getType();
          if (!listType.isListType()) { // It's possible to have single values as operands to difference
            Contains.validate(baseType, listType);
            differenceSet.add(listValue);
          } else {
            int length = listValue.getLength();
            
            Type typeOf = listValue.getType().typeOf();
            Contains.validate(baseType, typeOf);
            
            for (int j=0;j<length;j++) {
              Object item = listValue.getElementAt(j);
              Value itemValue = typeOf.valueOf(item);
              differenceSet.add(itemValue);
            }
          }
        } catch (InvalidTypeException e) {
          throw new FunctionException(e.getMessage(), e);
        }
      }
      
      // The result keeps the first argument's order and its duplicates: a=1,1,2 with b=2 gives
      // 1,1.
      List<Value> setList = new ArrayList<Value>();
      if (firstType.isListType()) {
        int length = firstValue.getLength();
        
        for (int j=0;j<length;j++) {
          Value item = baseType.valueOf(firstValue.getElementAt(j));
          if (!differenceSet.contains(item)) {
           setList.add(item);
          }
        }
      } else {
        if (!differenceSet.contains(firstValue)) {
          setList.add(firstValue); 
        } 
      }
      
      // An empty result is still a typed empty list of the first argument's base type.
      if (setList.size()==0) {
        return baseType.listOf().valueOf(baseType.emptyOf());
      }
      Object[] resultArray = baseType.newArray(setList.size());
      int i=0;
      for (Value setValue : setList) {
        // Raw storage values are stored here without cloning.
        resultArray[i++] = setValue.getValue();
      }
      
      return baseType.listOf().valueOf(resultArray);
    }
  
    // Pure values
    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
      return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
