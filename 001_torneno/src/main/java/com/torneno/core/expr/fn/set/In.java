/*
 * Reports whether every item of every argument but the last appears in the last argument.
 * Arguments are scanned from last to first, so the last one fills the set before any lookup. A
 * non-list argument counts as one item, and arguments whose value is null are skipped. Unlike
 * Contains, there is no external conversion and no type check, e.g. in({2,4}, {1,2,3}) is false at
 * 4.
 */
package com.torneno.core.expr.fn.set;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.HashSet;
import java.util.Set;

public class In extends PublicFunction {
    public static final String FN_NAME = "in";
    
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
      check(value, 2);
      Set<Value> set = new HashSet<Value>();
      
      for (int i=value.length-1;i>=0;i--) {
        try {
          Value listValue = value[i];
          Object list = listValue.getValue();
          // A null argument adds nothing when it is last and checks nothing otherwise, so a null
          // last argument makes any earlier non-empty argument fail.
          if (list!=null) {
            int length = listValue.getLength();
            
            Type listType = listValue.getType();
            if (!listType.isListType()) {
              if (i==value.length-1) { // Last argument, add it to the set
                set.add(listValue);
              } else {
                if (!set.contains(listValue)) { // If it's not in the set then it doesn't match
                  return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
                }
              }
              
              // The scalar is handled, so the list loop below is skipped.
              continue; 
            }
            
            Type typeOf = listValue.getType().typeOf();
            
            for (int j=0;j<length;j++) {
              Object item = listValue.getElementAt(j);
              Value itemValue = typeOf.valueOf(item);
              if (i==value.length-1) { // Last argument, add it to the set
                set.add(itemValue);
              } else {
                if (!set.contains(itemValue)) { // If it's not in the set then it doesn't match
                  return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
                }
              }
            }
          }
        } catch (InvalidTypeException e) {
          throw new FunctionException(e.getMessage(), e);
        }
      }

      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
    }
}
