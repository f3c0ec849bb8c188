package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces all occurrences of the old text in the input text with the new text.
 * It will only replace the word if it is surrounded by word boundaries.
 * This ensures that words aren't replaced if they occur within another word.
 * This implementation makes use of word boundary \b specified in regex syntax.
 *
 * Example: search for cat does not match caterpillar
 * example match is case insensitive
 *
 * First parameter is a String to search through.
 * Second parameter is a String value of the word to search and replace in the string.
 * Third parameter is a String value of the word to replace the found word.
 */
public class SubstituteWord extends PublicSignature {
  /**
   * Registered under this internal function name. Matching is case-insensitive, and the
   * replacement text is inserted exactly as given.
   */
  public static final String FN_NAME = "substituteword_appian_internal";

  private static final int TEXT_INDEX = 0;
  private static final int OLD_TEXT_INDEX = 1;
  private static final int NEW_TEXT_INDEX = 2;

  public SubstituteWord() {
    super(Type.STRING, new Type[] {Type.STRING, Type.STRING, Type.STRING});
    setDefaultParameters(null, null, null);
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String text = (String) params[TEXT_INDEX].getValue();
    String oldText = (String) params[OLD_TEXT_INDEX].getValue();
    String newText = (String) params[NEW_TEXT_INDEX].getValue();
    return Type.STRING.valueOf(substituteWord(text, oldText, newText));
  }

  /**
   * Replaces all occurrences of a given word in a string with another word. It makes use of the regex \b to ensure that it will
   * only replace standalone words and not words that exist within another word.
   * @param text the text to search through
   * @param oldText the word to replace
   * @param newText the replacement word
   * @return the text with the word replaced
   */
  public static String substituteWord(String text, String oldText, String newText) {
    // A null text, or a null or empty old text, returns the input unchanged. An empty pattern
    // between two \b would match at every word boundary and insert newText there.
    if (text == null || oldText == null || oldText.length() == 0) {
      return text;
    }
    // Pattern.quote makes regex characters in oldText literal, and quoteReplacement keeps $ and \
    // in newText from being read as group references. A null newText removes the word.
    return text.replaceAll("(?i)\\b" + Pattern.quote(oldText) + "\\b", Matcher.quoteReplacement(newText == null ? "" : newText));
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }
}
