/*
 * Extracts a substring by one-based start position and length; op turns null text into empty and
 * null numbers into 0, then calls the static mid.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

public class Mid extends PublicSignature {

  public static final String FN_NAME = "mid";

  public Mid() {
    super(Type.STRING, new Type[] { Type.STRING, Type.INTEGER, Type.INTEGER });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] operands) {
    String x = (String) operands[0].getValue();

    // sometimes the text is already null
    x = x != null ? x : "";

    Integer begin = (Integer) operands[1].getValue();
    // A null start or length becomes 0, which mid rejects, giving an empty string.
    begin = begin == null ? 0 : begin;

    Integer length = (Integer) operands[2].getValue();
    length = length == null ? 0 : length;

    return Type.STRING.valueOf(mid(x, begin, length));
  }

  public static String mid(String x, int begin, int length) {
    int n = x.length();
    
    // A non-positive length or start, or a start past the end, gives "" rather than an exception;
    // begin equal to n is allowed and selects the last char.
    if (length < 1 || begin < 1 || begin > n) {
      return "";
    }

    // Covers lengths that run to or past the end: for "hello", begin 4 and length 5 exceed n -
    // begin = 1, so the result is "lo".
    if (length > n - begin)
      return x.substring(begin - 1);
    
    // hide one-based indexing from user
    return x.substring(begin - 1, begin - 1 + length);
  }

  @Override
  public Structure analyze(StructureBindings b, String[] l, Structure... operandTypes) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
