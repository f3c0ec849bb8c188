/*
 * Implements the rept function, which concatenates a text a given number of times. op rejects a
 * null count with a FunctionException before calling the static repeat. A null text is allowed and
 * contributes nothing on each pass, so the result is then an empty string.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

public class Repeat extends PublicSignature {
  
  public static final String FN_NAME = "rept";

  public Repeat() {
    super(Type.STRING, Type.STRING, Type.INTEGER);
  }

  @Override
  protected Value op(boolean[] scalars, Value[] values) {

    // The rept function should allow a null value for the first parameter, but throws an exception for null second parameter.
    if (values[1].isNull()) {
      throw new FunctionException("Expression evaluation error at function 'rept': A null parameter has been passed as parameter 2.");
    }

    String text = (String) values[0].getValue();
    // Unboxed into repeat's int parameter; the null check above keeps this unboxing from throwing.
    Integer times = (Integer) values[1].getValue();

    return Type.STRING.valueOf(repeat(text, times));
  }

  public static String repeat(String text, int times) {
    // The sign of the count is dropped, so -3 repeats like 3; counts above 1000000 after that are
    // refused rather than building a huge string. Example: repeat("ab", -2) gives "abab".
    times = Math.abs(times);
    if (times > 1000000) {
      throw new FunctionException("Cannot repeat "+times+" times, as it exceeds maximum enumeration 1000000");
    }

    StringBuilder b = new StringBuilder();
    for (int i = 0; i < times; ++i) {
      b.append(text == null ? "" : text);
    }
    return b.toString();
  }

  @Override
  public Structure analyze(StructureBindings env, String[] kwds, Structure... args) {
    // Ignore env, kwds, args as there is nothing external that drives the type analysis
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
