/*
 * Base for conversion signatures that return a string; the second parameter defaults to -1 decimal
 * places. The trim helper fits a converted digit string to a fixed width. It keeps only the
 * rightmost p characters when the string is longer, pads zeros on the left when it is shorter, and
 * leaves it unchanged when p is null or not positive.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

public class BaseConversion extends PublicSignature {
  public static final int DEFAULT_NUMBER_OF_DECIMAL_PLACES = -1;

  /**
   * Thirty-two zero characters, the most padding trim can add.
   */
  private static final String ZEROES = "00000000000000000000000000000000"; 

  public BaseConversion(Type... t) {
    super(Type.STRING, t);
    setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(DEFAULT_NUMBER_OF_DECIMAL_PLACES)));
  }

  public static Value trim(String n, Integer p) {
    return trim(n, p, false);
  }

  public static Value trim(String n, Integer p, boolean uppercase) {
    if (p == null)
      p = DEFAULT_NUMBER_OF_DECIMAL_PLACES; 
    if (p > 0) {
      // Example: n "12345" with p 3 keeps "345"; n "FF" with p 4 becomes "00FF".
      if (p < n.length()) {
        // if there are too many places then sadly you lose info on the left.
        n = n.substring(n.length() - p);
      }
      else if (p > n.length()) {
        int len = p - n.length(); 
        // A request for more padding than ZEROES holds throws rather than pads partly.
        if (len > ZEROES.length())
          throw new FunctionException("Too many places");
        n = ZEROES.substring(0, len) + n;
      }
    }
    // Uppercasing happens after padding, so the zero padding is unaffected.
    if (uppercase)
      n = n.toUpperCase();
    return Type.STRING.valueOf(n);
  }

  @Override
  public Structure analyze(StructureBindings b, String[] keywords, Structure... s) throws ScriptException {
    // Uses the structure from analyzeLiteral when there is one; otherwise it returns a plain
    // string type.
    Structure result = analyzeLiteral(b, keywords, s);
    if (result != null) {
      return result;
    }
    
    // return empty template
    return new StructureType(Type.STRING);
}
}
