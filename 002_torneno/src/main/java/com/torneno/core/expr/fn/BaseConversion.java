/*
 * Signature base for functions that return a string, with the second argument defaulting to -1
 * places. trim fits a digit string to a requested width, and analyze falls back to a plain string
 * type when analyzeLiteral yields nothing.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

public class BaseConversion extends Signature {
  public static final int DEFAULT_NUMBER_OF_DECIMAL_PLACES = -1;
  private static final String ZEROES = "00000000000000000000000000000000";

  public BaseConversion(Type... sig) {
    super(Type.STRING, sig);
    setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(DEFAULT_NUMBER_OF_DECIMAL_PLACES)));
  }

  public static Value trim(String n, Integer p) {
    return trim(n, p, false);
  }

  public static Value trim(String n, Integer p, boolean uppercase) {

    if (p == null) {
      p = DEFAULT_NUMBER_OF_DECIMAL_PLACES;
    }

    // Only a positive width changes the string: a longer string keeps its last p characters and a
    // shorter one is left-padded with zeros, e.g. n="1011" with p=6 gives "001011" and p=2 gives
    // "11"; null, zero or negative p leave it as is.
    if (p > 0) {
      if (p < n.length()) {
        n = n.substring(n.length() - p);
      } else if (p > n.length()) {
        final int len = p - n.length();
        // Padding is cut from the 32-character zero string, so needing more than 32 zeros raises a
        // FunctionException.
        if (len > ZEROES.length()) {
          throw new FunctionException("Too many places");
        }
        n = ZEROES.substring(0, len) + n;
      }
    }

    if (uppercase) {
      n = n.toUpperCase();
    }

    return Type.STRING.valueOf(n);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    final Structure result = analyzeLiteral(bindings, keywords, body);
    return result == null ? new StructureType(Type.STRING) : result;
  }
}
