/*
 * Reports the runtime type id of each argument, looking inside variants to the type they hold. One
 * argument gives one integer, and several give a list of integers in argument order.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class RuntimeTypeOf extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1);
    // With exactly one argument the result is a scalar integer, not a one-element list.
    if (value.length==1) {
      return Type.INTEGER.valueOf(typeOf(value[0]));
    } else {
      Integer[] result=new Integer[value.length];
      final int length = value.length;
      for (int i=0; i<length; ++i) {
        result[i]=typeOf(value[i]);
      }
      
      return Type.LIST_OF_INTEGER.valueOf(result);
    }
  }
  
  /**
   * A variant reports the type of its contents rather than the variant type. A null value whose
   * type's foundation is UNION gives a null id. Any other null keeps its declared type's id.
   */
  private Integer typeOf(Value value) {
    Object v=value.getValue();
    if (v instanceof Variant) {
      Variant variant = (Variant)v;
      Type type = variant.getType();
      return type.getTypeId().intValue();
    } 
    Type t = value.getType();
    if (v==null) {
      Type foundation = t.getFoundation();
      if (Type.UNION.equals(foundation)) {
        return null;
      }
    }
    return t.getTypeId().intValue();
  }
}
