package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Arrays;

/**
 * <code>A[] = pad_left(str[], size_int)</code> 
 * Pads the left-hand portion of a string. Adds spaces to the left of a string to make it a certain length.
 * <p>
 * For example:<br/><code>pad_left("abc",5)&nbsp;&nbsp;=>&nbsp;&nbsp;"&nbsp;&nbsp;abc"</code>
 * <p>
 * Only the sizes of the items in the result are affected; the number of items returned is unchanged.
 * 
 * @see PadRight
 */
public class PadLeft extends Signature implements Constants {
  public PadLeft() {
    super(Type.STRING, new Type[] {Type.STRING, Type.INTEGER});
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    // A null text is padded like an empty one.
    String text = params[0].isNull() ? "" : (String)params[0].getValue();
    
    // A null size is 0, which returns the text unchanged.
    int size = params[1].isNull() ? 0 : (Integer)params[1].getValue();

    return Type.STRING.valueOf(padLeft(text, size));
  }

  public static String padLeft(String text, int size) {
    // If size is not greater than the length of text, then we do not pad. 
    if (size > text.length() && size > 0) {
    	// Padding stops at a total of 65536 characters, however large size is.
    	if (size > 65536) {
    		size = 65536;
    	}
      char[] pad = new char[size];
      Arrays.fill(pad, ' ');
      // The text is copied to the end of the space-filled array, so "abc" with size 5 lands at
      // offset 2, giving "  abc".
      text.getChars(0, text.length(), pad, size - text.length());
      return new String(pad);
    }
    return text;
  }
  
        @Override
    public Structure analyze (StructureBindings bindings, String[] keywords, Structure... body) {
      return new StructureTypes ( Type.STRING , Type.LIST_OF_STRING );
    }

}
