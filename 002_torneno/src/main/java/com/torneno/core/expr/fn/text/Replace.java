package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 * Replace part of a string with new string, based on start index and number of
 * characters to replace.
 */

public class Replace extends Signature {

  private static final int DEFAULT_START_INDEX = 1;
  /**
   * Exclusive upper bound applied to both the zero-based start index and the length of the text
   * left after the replaced section.
   */
  private static final int WSFULL_SIZE = Integer.MAX_VALUE - 1024;

  public Replace() {
    super(Type.STRING, new Type[]{Type.STRING, Type.INTEGER, Type.INTEGER, Type.STRING});
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {

    String text = params[0].getValue();
    // Null parameters reach replace() as Java null so it can apply its defaults there.
    Integer startIndex = params[1].isNull() ? null : (Integer) params[1].getValue();
    Integer numberOfCharacters = params[2].isNull() ? null : (Integer) params[2].getValue();
    String newText = params[3].getValue();

    return Type.STRING.valueOf(replace(text, startIndex, numberOfCharacters, newText));
  }

  /**
   * Start index is one-based and clamped into the text; a null or negative count returns the text
   * unchanged. Example: replace("abcdef", 2, 3, "X") keeps prefix "a" and postfix "ef", giving
   * "aXef".
   */
  public static String replace(String text, Integer startIndex, Integer numberOfCharacters, String newText) {
    // The default for the first index should be one, because of the way our
    // scripting language treats indices
    if (startIndex == null) {
      startIndex = DEFAULT_START_INDEX;
    }
    int textLength = text.length();

    // The index should begin at zero.
    startIndex--;


    // If start range is larger than the string length, set it to the last
    // character
    if (startIndex >= text.length()) {
      // For empty text this yields -1, which the next check raises to 0.
      startIndex = text.length() - 1;
    }
    // Protect against a negative start index
    if (startIndex < 0) {
      startIndex = 0;
    }

    // If the number is negative or null do nothing. A negative number makes
    // no sense.
    if (numberOfCharacters == null || numberOfCharacters < 0) {
      return text;
    }
    // Clamp the count so the replaced section ends at the end of the text. Example: "abc", start
    // 2, count 10 becomes count 2.
    if (numberOfCharacters >= textLength - startIndex) {
    	numberOfCharacters = textLength - startIndex;
    }

    // Used to verify that we can apply the replacement legally
    int indexFromAfterReplacedSectionToEndOfString = textLength - (startIndex + numberOfCharacters);

    // We need to perform sanity checks:
    //
    // * The startIndex needs to be within the size limits.
    // * There must be a non-negative number of characters between index of the
    // last character of the thing to replace and the last
    // real index, and that number must be within the size limits.
    //
    // Failure to meet any of these criteria constitutes an error.
    if (startIndex >= WSFULL_SIZE
            || indexFromAfterReplacedSectionToEndOfString >= WSFULL_SIZE
            || indexFromAfterReplacedSectionToEndOfString < 0) {
      throw new IllegalArgumentException("Cannot replace " + numberOfCharacters + " characters at index " + startIndex
              + ".");
    }

    // This condition shouldn't happen given the check on start index and
    // number of characters
    numberOfCharacters = Math.min(numberOfCharacters, text.length() - startIndex);

    String prefix = text.substring(0, startIndex);
    startIndex += numberOfCharacters;
    // startIndex now marks the first character after the replaced section.
    String postfix = text.substring(startIndex);

    return prefix + newText + postfix;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    // Result is a single string or a list of strings.
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

}
