/*
 * Produces random doubles in [0, 1): one scalar with no arguments, or a list whose length comes
 * from the single argument, where a list argument's entries are summed into the count. Marking it
 * impure and uncacheable means each evaluation draws fresh numbers.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.ImpureFunction;
import com.torneno.core.structure.StructureType;

import java.util.Random;

/**
 * Generates random numbers between 0 and 1
 */
public class RandomValue extends Function implements Constants, ImpureFunction {

  /**
   * Each instance keeps its own unseeded generator.
   */
  private Random random = new Random();
  
  /**
   * Creates a new <code>RandomValue</code> function
   */
  public RandomValue() {
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 0, 1);
    
    if (context != null) {
      context.useCapability("random"); //user must have random capability
    }
    
    if (value.length == 0) { //no arguments
      return Type.DOUBLE.valueOf(Double.valueOf(random.nextDouble()));
    }
    
    int count = getCountFromValue(value[0]);
    // Math.max keeps the allocation valid for a negative count, and the loop then runs zero times,
    // giving an empty list.
    Double[] result = new Double[Math.max(count, 0)];
    for (int i = 0; i < count; i++) {
      result[i] = random.nextDouble();
    }
    
    return Type.LIST_OF_DOUBLE.valueOf(result);
  }
  
  private int getCountFromValue(Value v) {
    if (v.isNull()) {
      throw new IllegalStateException("value cannot be null");
    }
    //handle list
    if (v.getType().isListType()) {
      int count = 0;
      // A null or empty list asks for zero numbers.
      if (v.getValue() == null || ((Object[]) v.getValue()).length == 0) {
        return 0;
      }
      Integer[] values = ((Integer[]) v.getValue());
      for (int i = 0; i < values.length; i++) {
        // Integer.MIN_VALUE is treated like a null entry and rejected.
        if (values[i] == null || values[i].intValue() == Integer.MIN_VALUE) {
          throw new IllegalStateException("value cannot be null");
        }
        // Counts add up, so entries 2 and 3 produce five doubles.
        count += values[i].intValue();
      }
      return count;
    }
    
    //handle scalar
    if (v.intValue() == Integer.MIN_VALUE) {
      throw new IllegalStateException("value cannot be null");
    }
    
    return v.intValue();
  }
  
  @Override
  public boolean isCacheable() {
    return false;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    // The declared type follows the argument count: none gives a double, one gives a list of
    // doubles.
    if (body.length == 0) {
      return new StructureType(Type.DOUBLE);
    }
    return new StructureType(Type.LIST_OF_DOUBLE);
  }
}
