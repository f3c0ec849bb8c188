package com.torneno.exprdesigner.variablebindingsutils;

import com.torneno.exprdesigner.data.VariableSignature;

import java.util.List;

/**
 * Formats variable names and variable paths (a variable followed by field and index tokens) for
 * expressions and for display. A name that is not a plain identifier is written in single quotes in
 * expressions, with any single quote inside doubled.
 */
public final class VariableBindingsNameFormatter {

  private static final char QUOTE = '\'';
  private static final String DOT = ".";
  private static final String INDEX_START = "[";

  private VariableBindingsNameFormatter() {
  }

  /**
   * @param name the bare name, without domain
   * @param forceQuotes whether to quote the name even when it is a plain identifier
   * @return the name as it can be written in an expression
   */
  public static String formatExpressionableName(String name, boolean forceQuotes) {
    if (!forceQuotes && isPlainIdentifier(name)) {
      return name;
    }
    return QUOTE + name.replace("'", "''") + QUOTE;
  }

  /**
   * Joins path tokens into an expression: the first token is the variable as written, then each
   * field token after a dot and each index token ("[...]") as it is.
   */
  public static String formatPathExpressionableName(List<String> tokens) {
    StringBuilder path = new StringBuilder();
    for (int i = 0; i < tokens.size(); i++) {
      appendToken(path, tokens.get(i), i == 0);
    }
    return path.toString();
  }

  /**
   * Joins path tokens for display: the variable's display name replaces the first token, and the
   * field and index tokens follow it.
   */
  public static String formatPathDisplayName(List<String> tokens, VariableSignature variable) {
    StringBuilder path = new StringBuilder(variable.toString());
    for (int i = 1; i < tokens.size(); i++) {
      appendToken(path, tokens.get(i), false);
    }
    return path.toString();
  }

  private static void appendToken(StringBuilder path, String token, boolean first) {
    if (!first && !token.startsWith(INDEX_START)) {
      path.append(DOT);
    }
    path.append(token);
  }

  /**
   * A plain identifier starts with a letter or underscore and holds only letters, digits and
   * underscores.
   */
  public static boolean isPlainIdentifier(String name) {
    if (name == null || name.isEmpty()) {
      return false;
    }
    char first = name.charAt(0);
    if (!Character.isLetter(first) && first != '_') {
      return false;
    }
    for (int i = 1; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_') {
        return false;
      }
    }
    return true;
  }
}
