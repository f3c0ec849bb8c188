/*
 * Builds a Range from a start, an optional finish that falls back to the start, and an optional
 * stride that defaults to 1.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.Structure;
import com.torneno.core.data.Range;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 * Creates a RangeConstructor
 */
public class RangeConstructor extends Signature {

  /**
   * Creates a new <code>RangeConstructor</code>
   */
  public RangeConstructor() {
    super(Type.RANGE, new Type[] { Type.INTEGER, Type.INTEGER, Type.INTEGER });
    // Integer.MIN_VALUE marks a missing finish, so an explicit Integer.MIN_VALUE is treated as
    // missing too.
    setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(Integer.MIN_VALUE)),
        Type.INTEGER.valueOf(Integer.valueOf(1)));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    int start = ((Integer) params[0].getValue()).intValue();
    int finish = ((Integer) params[1].getValue()).intValue();
    int stride = ((Integer) params[2].getValue()).intValue();
    if (finish == Integer.MIN_VALUE) { // finish not given: the range ends at start
      finish = start;
    }
    // For example a single argument 5 yields new Range(5, 5, 1).
    return Type.RANGE.valueOf(new Range(start, finish, stride));
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    // Analysis reports a range or list of ranges without looking at the arguments.
    return new StructureTypes(Type.RANGE, Type.LIST_OF_RANGE);
  }
}
