package com.torneno.core.expr.fn.math;

import com.torneno.core.Structure;
import com.torneno.core.data.Range;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

public class RangeConstructor extends PublicSignature {
  public static final String FN_NAME = "range";

  public RangeConstructor() {
    super(Type.RANGE, Type.INTEGER, Type.INTEGER, Type.INTEGER);

    // Finish defaults to null, which (like the integer null) op reads as "no finish", and stride
    // defaults to 1. So range(5) yields the range 5 to 5.
    super.setDefaultParameters(null, Type.INTEGER.valueOf(null), Type.INTEGER.valueOf(Integer.valueOf(1)));
  }

  /**
   * For a given set of inputs, produces a Range value. This range will have a start value, an
   * end value and a stride.
   *
   * For example: range(10, 50, 10) will result in a range value that corresponds to the
   * integer set {10,20,30,40,50}.
   *
   * @param parameters
   * parameters[0] defines the start of range input. For the above example it would be 10.
   * parameters[1] defines the end of range input. In the above example, it would be 50.
   * parameters[2] defines the stride of the range. For the above example it would be 10.
   *
   * if parameters[1]==Integer.MIN_VALUE, the range ends at its start.
   */
  @Override
  protected Value op(boolean[] nullAllowed, Value[] parameters) {
    int start = ((Integer)parameters[0].getValue()).intValue();
    Integer finish = (Integer)parameters[1].getValue();
    int stride = ((Integer)parameters[2].getValue()).intValue();
    if (finish == null || finish == Integer.MIN_VALUE) {
      // if finish = MIN value, there is no finish
      finish = start;
    }

    // The stride is passed through unchecked. Range receives whatever sign or zero value was
    // given.
    return Type.RANGE.valueOf(new Range(start, finish, stride));
  }

  @Override
  public Structure analyze(final StructureBindings bindings, final String[] path, Structure... argumentTypes) {
    // Covers both a single range and a list of ranges.
    return new StructureTypes(Type.RANGE, Type.LIST_OF_RANGE);
  }

}
