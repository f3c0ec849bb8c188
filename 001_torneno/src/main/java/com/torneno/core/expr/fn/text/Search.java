/*
 * Implements the search text function. It finds the first case-insensitive occurrence of one
 * string inside another, starting from a one-based position, and returns its one-based position,
 * or 0 when there is no match. The searchByte flag picks the mode. Character mode matches the find
 * text literally and reports a character position. Byte mode lets '?' match any single character,
 * rejects '*' and empty find text, and reports the position as a UTF-8 byte offset. eval turns
 * null list arguments into empty lists, op unpacks and checks the scalar arguments, and search
 * does the regex matching.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;
import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Search extends PublicSignature {

  public static final String FN_NAME = "search";

  // Returned when the text is not found.
  public static final int SEARCH_NOT_FOUND = 0;

  /**
   * Set per instance; it switches wildcard handling, the errors for empty text and '*', and
   * byte-based result positions.
   */
  private final boolean searchByte;

  /**
   * Defaults to the low-code platform only; the two-argument constructor replaces it with the
   * caller's set.
   */
  private Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes = Sets.immutableEnumSet(EnumSet.of(EvaluationEnvironmentType.LOW_CODE_PLATFORM));

  public Search(boolean searchByte) {
    super(Type.INTEGER, new Type[] { Type.STRING, Type.STRING, Type.INTEGER });
    this.searchByte = searchByte;
    // Only the start position gets a default, so leaving it out searches from position 1.
    setDefaultParameters(null, null, Type.INTEGER.valueOf(1));
  }

  public Search(boolean searchByte, Set<EvaluationEnvironmentType> supportedEvenvironmentTypes){
    this(searchByte);
    this.supportedEvaluationEnvironmentTypes = supportedEvenvironmentTypes;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // This is one of the few functions to implement its own null handling for the string parameters.
    // Null values of list types become an empty list of the same type; scalar nulls are left as null.
    for (int i = 0; i < 2; ++i) {
      Value v = value[i];
      Type vType = v.getType();
      if (v.isNull() && vType.isListType()) {
        value[i] = vType.valueOf(vType.emptyOf());
      }
    }
    return super.eval(evalPath, value, context);
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String findText = (String) params[0].getValue();
    String withinText = (String) params[1].getValue();
    if (findText == null || findText.length() == 0) {
      if (searchByte) {
        throw new IllegalArgumentException("Cannot find empty string");
      }
      else {
        return Type.INTEGER.valueOf(SEARCH_NOT_FOUND);
      }
    }

    if (params[2].isNull()) {
      // No start position given
      return Type.INTEGER.valueOf(SEARCH_NOT_FOUND);
    }
    int start = (Integer) params[2].getValue();

    return Type.INTEGER.valueOf(search(findText, withinText, start));
  }

  private int search(String findText, String withinText, int start) {
    if (searchByte && findText.contains("*")) {
      throw new ExpressionRuntimeException("Star wildcard is not valid");
    }

    // Any failure during matching yields 0 instead of an error, including find(start) throwing
    // IndexOutOfBoundsException when start is past the end of the text.
    try {
      // Convert the one-based start to zero-based, never going below zero
      start = Math.max(0, start - 1);
      if (searchByte) {
        findText = quoteEverythingExceptQuestionMark(findText);
      }
      else {
        findText = Pattern.quote(findText);
      }
      // Both modes ignore case with Unicode case folding, so 'É' finds 'é'.
      Pattern pattern = Pattern.compile(findText, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      Matcher matcher = pattern.matcher(withinText);

      if (!matcher.find(start)) {
        return SEARCH_NOT_FOUND;
      }

      if (searchByte) {
        // Byte mode counts the UTF-8 bytes before the match: finding "a" in "é a" matches at
        // character index 2, the prefix "é " is 3 bytes, so this returns 4 where character mode
        // returns 3.
        return withinText.substring(0, matcher.start()).getBytes(StandardCharsets.UTF_8).length + 1;
      }
      return matcher.start() + 1;
    }
    catch (Exception e) {
      return SEARCH_NOT_FOUND;
    }
  }

  // Puts \Q and \E notations around everything in the template except for question mark characters,
  // which are replaced by '.' so that they match any single character. Everything else is matched literally.
  static String quoteEverythingExceptQuestionMark(String template) {
    int previousIndex = 0;
    int next;

    StringBuilder sb = new StringBuilder(template.length());
    while (true) {
      // Example: "a?c" becomes "\Qa\E.\Qc\E"; the segment between two adjacent '?' quotes as an
      // empty \Q\E pair, which adds nothing to the match.
      next = template.indexOf('?', previousIndex);
      if (next < 0) {
        break;
      }
      sb.append(Pattern.quote(template.substring(previousIndex, next)));
      sb.append('.');

      previousIndex = next + 1;
    }

    sb.append(Pattern.quote(template.substring(previousIndex)));

    return sb.toString();
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // Declares the result structure as integer or list of integer, whatever the argument
    // structures are.
    return new StructureTypes(Type.INTEGER, Type.LIST_OF_INTEGER);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return supportedEvaluationEnvironmentTypes;
  }
}
