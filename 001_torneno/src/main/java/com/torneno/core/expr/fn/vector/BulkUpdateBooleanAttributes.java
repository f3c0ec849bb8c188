/*
 * Reads the record held by the first argument and builds one boolean value from each integer in
 * the third argument. It then hands these, with the attribute names from the second argument, to
 * Record.setAll as parallel arrays. The returned record is wrapped in the input record's type.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Sets a batch of boolean attributes from an input vector of booleans given as integers.
 */
public class BulkUpdateBooleanAttributes extends PublicFunction {

  public static final String FN_NAME = "bulkupdatebooleanattributes";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  
  @Override
  public Value eval(
      final EvalPath evalPath, final Value[] value, final AppianScriptContext context)
  {
    check(value, 3, 3);
    
    Value component = value[0];
    Value keys = value[1];
    Value booleanValues = value[2];
    
    // The record is taken from the component's runtime value rather than from value[0]'s own
    // value.
    Record r = (Record) component.getRuntimeValue().getValue();
    Integer[] values = (Integer[]) booleanValues.getValue();
    Value[] newValues = new Value[values.length];
    for (int i=0; i<values.length; i++) {
      // Type.BOOLEAN.valueOf converts each integer in turn, so newValues keeps the input order
      // that setAll pairs with keys.
      newValues[i] = Type.BOOLEAN.valueOf(values[i]);
    }
    Record result = r.setAll(context.getSession(), (String []) keys.getValue(), newValues);
    // The result uses the type of the input record r.
    return r.getType().valueOf(result);
  }

}
