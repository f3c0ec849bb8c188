/*
 * Implements the replace function, which swaps a run of characters in a text for new text, using
 * 1-based positions. op unwraps the four arguments and keeps a null start and count as null. The
 * static replace then normalizes them: null texts become empty, the start defaults to 1 and is
 * clamped into the text, and the count is clamped to what remains after the start.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

public class Replace extends PublicSignature {
  public static final String FN_NAME = "replace";
  
  /**
   * Positions given by callers are 1-based; subtracting this value converts them to 0-based string
   * indexes.
   */
  private static final int DEFAULT_START_INDEX = 1;
  private static final int WSFULL_SIZE = 2147482623;

  public Replace() {
    super(Type.STRING,
        Type.STRING,
        Type.INTEGER,
        Type.INTEGER,
        Type.STRING);
  }

  @Override
  protected Value op(boolean[] scalars, Value[] values, AppianScriptContext asc) {
    String oldText = (String) values[0].getValue();
    Integer startIndex = values[1].isNull() ? null : (Integer) values[1].getValue();
    Integer numberOfCharacters = values[2].isNull() ? null : (Integer) values[2].getValue();
    String newText = (String) values[3].getValue();

    return Type.STRING.valueOf(replace(oldText, startIndex, numberOfCharacters, newText));
  }

  public static String replace(String oldText, Integer startIndex, Integer numberOfCharacters, String newText) {
    oldText = oldText == null ? "" : oldText;
    newText = newText == null ? "" : newText;
    startIndex = startIndex == null ? DEFAULT_START_INDEX  : startIndex;
    startIndex = startIndex.intValue() - DEFAULT_START_INDEX;
    // Clamps the start into range: starts past the end land on the last character, and anything
    // below zero becomes 0, including the -1 from an empty oldText. Example: start 10 on "abc"
    // becomes index 2.
    startIndex = startIndex < oldText.length() ? startIndex : oldText.length() - 1;
    startIndex = startIndex < 0 ? 0 : startIndex;

    // A missing or negative count leaves the text untouched, so newText is not inserted either.
    if (numberOfCharacters == null || numberOfCharacters < 0) {
      return oldText;
    }
    // Limits the count to the characters after the start. Example: replace("abcdef", 2, 10, "X")
    // has start index 1 and a count clamped to 5, and returns "aX".
    numberOfCharacters = numberOfCharacters < oldText.length() - startIndex ? numberOfCharacters : oldText.length() - startIndex;

    // Length of the tail kept after the removed run; the check below rejects negative or oversized
    // values with IllegalArgumentException.
    final int afterRemoval = oldText.length() - (startIndex + numberOfCharacters);
    if (startIndex >= WSFULL_SIZE || afterRemoval >= WSFULL_SIZE || afterRemoval < 0) {
      throw new IllegalArgumentException("Cannot replace "+numberOfCharacters+" characters at index "+ startIndex +".");
    }

    numberOfCharacters = Math.min(numberOfCharacters, oldText.length() - startIndex);
    // Builds the result as the text before the start, then newText, then the text after the
    // removed run. For replace("abcdef", 2, 3, "X") that is "a" + "X" + "ef"; a count of 0 turns
    // the call into a plain insertion.
    String preReplace = oldText.substring(0, startIndex);
    startIndex += numberOfCharacters;
    String postReplace = oldText.substring(startIndex);
    return preReplace + newText + postReplace;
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
